package com.torvolia.myesb.updater.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}currentVersion"/>
 *         &lt;element ref="{}history"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "currentVersion",
    "history"
})
@XmlRootElement(name = "versioning")
public class Versioning {

    // versioning is the second root element in this package. currentVersion and history are
    // required by the schema, but without a Schema on the unmarshaller a file missing either still
    // loads, leaving that field null.
    @XmlElement(required = true)
    protected Versioning.CurrentVersion currentVersion;
    @XmlElement(required = true)
    protected Versioning.History history;

    /**
     * Gets the value of the currentVersion property.
     * 
     * @return
     *     possible object is
     *     {@link Versioning.CurrentVersion }
     *     
     */
    public Versioning.CurrentVersion getCurrentVersion() {
        return currentVersion;
    }

    /**
     * Sets the value of the currentVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link Versioning.CurrentVersion }
     *     
     */
    public void setCurrentVersion(Versioning.CurrentVersion value) {
        this.currentVersion = value;
    }

    /**
     * Gets the value of the history property.
     * 
     * @return
     *     possible object is
     *     {@link Versioning.History }
     *     
     */
    public Versioning.History getHistory() {
        return history;
    }

    /**
     * Sets the value of the history property.
     * 
     * @param value
     *     allowed object is
     *     {@link Versioning.History }
     *     
     */
    public void setHistory(Versioning.History value) {
        this.history = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{}versionName"/>
     *         &lt;element ref="{}installDate"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "versionName",
        "installDate"
    })
    public static class CurrentVersion {

        // versionName is free text as well; an empty element reads as an empty string and a
        // missing one as null.
        @XmlElement(required = true)
        protected String versionName;
        // installDate is plain text. No date parsing or format check happens here, so whatever the
        // file holds is returned unchanged, and any format has to be kept by the code that writes
        // it.
        @XmlElement(required = true)
        protected String installDate;

        /**
         * Gets the value of the versionName property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getVersionName() {
            return versionName;
        }

        /**
         * Sets the value of the versionName property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setVersionName(String value) {
            this.versionName = value;
        }

        /**
         * Gets the value of the installDate property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getInstallDate() {
            return installDate;
        }

        /**
         * Sets the value of the installDate property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setInstallDate(String value) {
            this.installDate = value;
        }

    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{}previousUpdate" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "previousUpdate"
    })
    public static class History {

        // The schema expects at least one previousUpdate, yet the field is not marked required, so
        // an empty history element is accepted and yields an empty list. Entries stay in document
        // order and are written back in list order, so appending keeps the existing entries where
        // they were.
        protected List<Versioning.History.PreviousUpdate> previousUpdate;

        /**
         * Gets the value of the previousUpdate property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the previousUpdate property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getPreviousUpdate().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Versioning.History.PreviousUpdate }
         * 
         * 
         */
        public List<Versioning.History.PreviousUpdate> getPreviousUpdate() {
            // Created on first read, so this never returns null. Callers append through the
            // returned list, since there is no setter.
            if (previousUpdate == null) {
                previousUpdate = new ArrayList<Versioning.History.PreviousUpdate>();
            }
            return this.previousUpdate;
        }


        /**
         * <p>Java class for anonymous complex type.
         * 
         * <p>The following schema fragment specifies the expected content contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element ref="{}previousVersion"/>
         *         &lt;element ref="{}updatedToVersion"/>
         *         &lt;element ref="{}previousInstallDate"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "previousVersion",
            "updatedToVersion",
            "previousInstallDate"
        })
        public static class PreviousUpdate {

            // All three are plain strings. Nothing here checks that previousVersion differs from
            // updatedToVersion or that previousInstallDate holds a date.
            @XmlElement(required = true)
            protected String previousVersion;
            @XmlElement(required = true)
            protected String updatedToVersion;
            @XmlElement(required = true)
            protected String previousInstallDate;

            /**
             * Gets the value of the previousVersion property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getPreviousVersion() {
                return previousVersion;
            }

            /**
             * Sets the value of the previousVersion property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setPreviousVersion(String value) {
                this.previousVersion = value;
            }

            /**
             * Gets the value of the updatedToVersion property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getUpdatedToVersion() {
                return updatedToVersion;
            }

            /**
             * Sets the value of the updatedToVersion property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setUpdatedToVersion(String value) {
                this.updatedToVersion = value;
            }

            /**
             * Gets the value of the previousInstallDate property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getPreviousInstallDate() {
                return previousInstallDate;
            }

            /**
             * Sets the value of the previousInstallDate property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setPreviousInstallDate(String value) {
                this.previousInstallDate = value;
            }

        }

    }

}
