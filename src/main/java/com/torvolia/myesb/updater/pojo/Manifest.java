package com.torvolia.myesb.updater.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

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
 *         &lt;element ref="{}meta"/>
 *         &lt;element ref="{}files" minOccurs="0"/>
 *         &lt;element ref="{}properties" minOccurs="0"/>
 *         &lt;element ref="{}scripts" minOccurs="0"/>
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
    "meta",
    "files",
    "properties",
    "scripts"
})
@XmlRootElement(name = "manifest")
public class Manifest {

    // Manifest is one of the two classes here marked as a document root, so a file whose top
    // element is manifest unmarshals directly into it. The nested types have no root annotation
    // and are read only inside it. With field access JAXB reads and writes these fields directly
    // and never calls the accessors below, so logic added to a getter or setter is bypassed during
    // unmarshal and marshal. Every field must also be named in propOrder. A field missing from
    // that list, or a list entry with no matching field, makes JAXBContext creation fail.
    @XmlElement(required = true)
    protected Manifest.Meta meta;
    // files, properties and scripts are optional, so each stays null when its element is absent
    // from the manifest. A null field is simply left out when the object is marshalled.
    protected Manifest.Files files;
    protected Manifest.Properties properties;
    protected Manifest.Scripts scripts;

    /**
     * Gets the value of the meta property.
     * 
     * @return
     *     possible object is
     *     {@link Manifest.Meta }
     *     
     */
    public Manifest.Meta getMeta() {
        // required only shapes the generated schema and marshalling. An unmarshaller without a
        // Schema set still accepts a manifest that lacks meta, so this can return null and callers
        // have to check for it.
        return meta;
    }

    /**
     * Sets the value of the meta property.
     * 
     * @param value
     *     allowed object is
     *     {@link Manifest.Meta }
     *     
     */
    public void setMeta(Manifest.Meta value) {
        // Passing null drops meta from the next marshalled output. Marshalling without a Schema
        // does not enforce required, so the written document then lacks an element the schema
        // demands.
        this.meta = value;
    }

    /**
     * Gets the value of the files property.
     * 
     * @return
     *     possible object is
     *     {@link Manifest.Files }
     *     
     */
    public Manifest.Files getFiles() {
        return files;
    }

    /**
     * Sets the value of the files property.
     * 
     * @param value
     *     allowed object is
     *     {@link Manifest.Files }
     *     
     */
    public void setFiles(Manifest.Files value) {
        this.files = value;
    }

    /**
     * Gets the value of the properties property.
     * 
     * @return
     *     possible object is
     *     {@link Manifest.Properties }
     *     
     */
    public Manifest.Properties getProperties() {
        return properties;
    }

    /**
     * Sets the value of the properties property.
     * 
     * @param value
     *     allowed object is
     *     {@link Manifest.Properties }
     *     
     */
    public void setProperties(Manifest.Properties value) {
        this.properties = value;
    }

    /**
     * Gets the value of the scripts property.
     * 
     * @return
     *     possible object is
     *     {@link Manifest.Scripts }
     *     
     */
    public Manifest.Scripts getScripts() {
        return scripts;
    }

    /**
     * Sets the value of the scripts property.
     * 
     * @param value
     *     allowed object is
     *     {@link Manifest.Scripts }
     *     
     */
    public void setScripts(Manifest.Scripts value) {
        this.scripts = value;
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
     *         &lt;element ref="{}updates" minOccurs="0"/>
     *         &lt;element ref="{}moves" minOccurs="0"/>
     *         &lt;element ref="{}deletes" minOccurs="0"/>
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
        "updates",
        "moves",
        "deletes"
    })
    public static class Files {

        // All three are optional, so any of them may be null. Marshalling writes them in the order
        // updates, moves, deletes, as fixed by propOrder.
        protected Manifest.Files.Updates updates;
        protected Manifest.Files.Moves moves;
        protected Manifest.Files.Deletes deletes;

        /**
         * Gets the value of the updates property.
         * 
         * @return
         *     possible object is
         *     {@link Manifest.Files.Updates }
         *     
         */
        public Manifest.Files.Updates getUpdates() {
            return updates;
        }

        /**
         * Sets the value of the updates property.
         * 
         * @param value
         *     allowed object is
         *     {@link Manifest.Files.Updates }
         *     
         */
        public void setUpdates(Manifest.Files.Updates value) {
            this.updates = value;
        }

        /**
         * Gets the value of the moves property.
         * 
         * @return
         *     possible object is
         *     {@link Manifest.Files.Moves }
         *     
         */
        public Manifest.Files.Moves getMoves() {
            return moves;
        }

        /**
         * Sets the value of the moves property.
         * 
         * @param value
         *     allowed object is
         *     {@link Manifest.Files.Moves }
         *     
         */
        public void setMoves(Manifest.Files.Moves value) {
            this.moves = value;
        }

        /**
         * Gets the value of the deletes property.
         * 
         * @return
         *     possible object is
         *     {@link Manifest.Files.Deletes }
         *     
         */
        public Manifest.Files.Deletes getDeletes() {
            return deletes;
        }

        /**
         * Sets the value of the deletes property.
         * 
         * @param value
         *     allowed object is
         *     {@link Manifest.Files.Deletes }
         *     
         */
        public void setDeletes(Manifest.Files.Deletes value) {
            this.deletes = value;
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
         *         &lt;element ref="{}delete" maxOccurs="unbounded"/>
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
            "delete"
        })
        public static class Deletes {

            // The schema expects at least one delete inside each deletes element. JAXB does not
            // enforce that count on unmarshal, so an empty deletes element still loads, and
            // getDelete() then returns an empty list.
            @XmlElement(required = true)
            protected List<Manifest.Files.Deletes.Delete> delete;

            /**
             * Gets the value of the delete property.
             * 
             * <p>
             * This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the delete property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getDelete().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link Manifest.Files.Deletes.Delete }
             * 
             * 
             */
            public List<Manifest.Files.Deletes.Delete> getDelete() {
                // The list is created on first read, so this getter never returns null. An empty
                // list marshals as no delete children, so a Deletes object left empty is written
                // as a bare deletes element.
                if (delete == null) {
                    delete = new ArrayList<Manifest.Files.Deletes.Delete>();
                }
                return this.delete;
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
             *         &lt;element ref="{}source"/>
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
                "source"
            })
            public static class Delete {

                // source holds the element text unchanged. A delete element without a source child
                // unmarshals with this field null, since required is not enforced on unmarshal
                // without a Schema.
                @XmlElement(required = true)
                protected String source;

                /**
                 * Gets the value of the source property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link String }
                 *     
                 */
                public String getSource() {
                    return source;
                }

                /**
                 * Sets the value of the source property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link String }
                 *     
                 */
                public void setSource(String value) {
                    this.source = value;
                }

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
         *         &lt;element ref="{}move" maxOccurs="unbounded"/>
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
            "move"
        })
        public static class Moves {

            // Like Deletes, the schema expects at least one move, but an empty moves element still
            // unmarshals. Entries keep the order the move elements appear in, and marshalling
            // writes them back in list order.
            @XmlElement(required = true)
            protected List<Manifest.Files.Moves.Move> move;

            /**
             * Gets the value of the move property.
             * 
             * <p>
             * This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the move property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getMove().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link Manifest.Files.Moves.Move }
             * 
             * 
             */
            public List<Manifest.Files.Moves.Move> getMove() {
                // There is no setter. Replacing the contents means calling clear() on the returned
                // list and then addAll(), since assigning a new list from outside is not possible.
                if (move == null) {
                    move = new ArrayList<Manifest.Files.Moves.Move>();
                }
                return this.move;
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
             *         &lt;element ref="{}source"/>
             *         &lt;element ref="{}destination"/>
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
                "source",
                "destination"
            })
            public static class Move {

                // source and destination are both required, but nothing here checks that they are
                // present, differ or are non-empty. A move without destination still unmarshals,
                // with the field null.
                @XmlElement(required = true)
                protected String source;
                @XmlElement(required = true)
                protected String destination;

                /**
                 * Gets the value of the source property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link String }
                 *     
                 */
                public String getSource() {
                    return source;
                }

                /**
                 * Sets the value of the source property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link String }
                 *     
                 */
                public void setSource(String value) {
                    this.source = value;
                }

                /**
                 * Gets the value of the destination property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link String }
                 *     
                 */
                public String getDestination() {
                    return destination;
                }

                /**
                 * Sets the value of the destination property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link String }
                 *     
                 */
                public void setDestination(String value) {
                    this.destination = value;
                }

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
         *         &lt;element ref="{}update" maxOccurs="unbounded"/>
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
            "update"
        })
        public static class Updates {

            // Entries keep document order. The schema's demand for at least one update is not
            // checked on unmarshal.
            @XmlElement(required = true)
            protected List<Manifest.Files.Updates.Update> update;

            /**
             * Gets the value of the update property.
             * 
             * <p>
             * This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the update property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getUpdate().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link Manifest.Files.Updates.Update }
             * 
             * 
             */
            public List<Manifest.Files.Updates.Update> getUpdate() {
                // Once created, the same list instance is returned on every call, so a reference
                // taken earlier sees every later change.
                if (update == null) {
                    update = new ArrayList<Manifest.Files.Updates.Update>();
                }
                return this.update;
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
             *         &lt;element ref="{}sourceUpdateFolder"/>
             *         &lt;element ref="{}destinationAgentFolder"/>
             *         &lt;element ref="{}fileExtensionToPickup"/>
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
                "sourceUpdateFolder",
                "destinationAgentFolder",
                "fileExtensionToPickup"
            })
            public static class Update {

                // The three strings are independent and are not checked here for format or against
                // each other. An empty element yields an empty string and a missing one leaves
                // null.
                @XmlElement(required = true)
                protected String sourceUpdateFolder;
                @XmlElement(required = true)
                protected String destinationAgentFolder;
                @XmlElement(required = true)
                protected String fileExtensionToPickup;

                /**
                 * Gets the value of the sourceUpdateFolder property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link String }
                 *     
                 */
                public String getSourceUpdateFolder() {
                    return sourceUpdateFolder;
                }

                /**
                 * Sets the value of the sourceUpdateFolder property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link String }
                 *     
                 */
                public void setSourceUpdateFolder(String value) {
                    this.sourceUpdateFolder = value;
                }

                /**
                 * Gets the value of the destinationAgentFolder property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link String }
                 *     
                 */
                public String getDestinationAgentFolder() {
                    return destinationAgentFolder;
                }

                /**
                 * Sets the value of the destinationAgentFolder property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link String }
                 *     
                 */
                public void setDestinationAgentFolder(String value) {
                    this.destinationAgentFolder = value;
                }

                /**
                 * Gets the value of the fileExtensionToPickup property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link String }
                 *     
                 */
                public String getFileExtensionToPickup() {
                    return fileExtensionToPickup;
                }

                /**
                 * Sets the value of the fileExtensionToPickup property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link String }
                 *     
                 */
                public void setFileExtensionToPickup(String value) {
                    this.fileExtensionToPickup = value;
                }

            }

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
     *         &lt;element ref="{}version"/>
     *         &lt;element ref="{}updatesVersion"/>
     *         &lt;element ref="{}hash"/>
     *         &lt;element ref="{}restart" minOccurs="0"/>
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
        "version",
        "updatesVersion",
        "hash",
        "restart"
    })
    public static class Meta {

        // version, updatesVersion and hash are kept as plain text. No format is parsed and no
        // comparison is made in this class.
        @XmlElement(required = true)
        protected String version;
        @XmlElement(required = true)
        protected String updatesVersion;
        @XmlElement(required = true)
        protected String hash;
        // restart is a primitive boolean, so a manifest without the element reads as false,
        // exactly like an explicit false; the two cannot be told apart after unmarshal. For the
        // same reason marshalling always writes a restart element, even when the source had none.
        @XmlElement(defaultValue = "false")
        protected boolean restart;

        /**
         * Gets the value of the version property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getVersion() {
            return version;
        }

        /**
         * Sets the value of the version property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setVersion(String value) {
            this.version = value;
        }

        /**
         * Gets the value of the updatesVersion property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getUpdatesVersion() {
            return updatesVersion;
        }

        /**
         * Sets the value of the updatesVersion property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setUpdatesVersion(String value) {
            this.updatesVersion = value;
        }

        /**
         * Gets the value of the hash property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getHash() {
            return hash;
        }

        /**
         * Sets the value of the hash property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setHash(String value) {
            this.hash = value;
        }

        /**
         * Gets the value of the restart property.
         * 
         */
        public boolean isRestart() {
            return restart;
        }

        /**
         * Sets the value of the restart property.
         * 
         */
        public void setRestart(boolean value) {
            this.restart = value;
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
     *         &lt;element ref="{}files"/>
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
        "files"
    })
    public static class Properties {

        // Properties.Files is a separate type from Manifest.Files and has a different shape.
        // Inside Properties the simple name Files resolves to the nested one, so code that handles
        // both needs the qualified names. The field stays null when the properties element has no
        // files child.
        protected Manifest.Properties.Files files;

        /**
         * Gets the value of the files property.
         * 
         * @return
         *     possible object is
         *     {@link Manifest.Properties.Files }
         *     
         */
        public Manifest.Properties.Files getFiles() {
            return files;
        }

        /**
         * Sets the value of the files property.
         * 
         * @param value
         *     allowed object is
         *     {@link Manifest.Properties.Files }
         *     
         */
        public void setFiles(Manifest.Properties.Files value) {
            this.files = value;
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
         *         &lt;element ref="{}file" maxOccurs="unbounded"/>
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
            "file"
        })
        public static class Files {

            // The schema expects at least one file inside a properties files element, but an empty
            // one still unmarshals. Entries keep document order.
            @XmlElement(required = true)
            protected List<Manifest.Properties.Files.File> file;

            /**
             * Gets the value of the file property.
             * 
             * <p>
             * This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the
             * returned list will be present inside the JAXB object.
             * This is why there is not a <CODE>set</CODE> method for the file property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * <pre>
             *    getFile().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link Manifest.Properties.Files.File }
             * 
             * 
             */
            public List<Manifest.Properties.Files.File> getFile() {
                // Created on first read, so this getter never returns null, even when the files
                // element had no file children.
                if (file == null) {
                    file = new ArrayList<Manifest.Properties.Files.File>();
                }
                return this.file;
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
             *         &lt;element ref="{}filename"/>
             *         &lt;element ref="{}updates" minOccurs="0"/>
             *         &lt;element ref="{}deletes" minOccurs="0"/>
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
                "filename",
                "updates",
                "deletes"
            })
            public static class File {

                // filename is required, while updates and deletes are optional and stay null when
                // absent, so a file entry may carry neither list. Within these nested classes the
                // simple name File means this type, not java.io.File; the latter has to be
                // qualified wherever both are used in one scope.
                @XmlElement(required = true)
                protected String filename;
                protected Manifest.Properties.Files.File.Updates updates;
                protected Manifest.Properties.Files.File.Deletes deletes;

                /**
                 * Gets the value of the filename property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link String }
                 *     
                 */
                public String getFilename() {
                    return filename;
                }

                /**
                 * Sets the value of the filename property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link String }
                 *     
                 */
                public void setFilename(String value) {
                    this.filename = value;
                }

                /**
                 * Gets the value of the updates property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link Manifest.Properties.Files.File.Updates }
                 *     
                 */
                public Manifest.Properties.Files.File.Updates getUpdates() {
                    return updates;
                }

                /**
                 * Sets the value of the updates property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link Manifest.Properties.Files.File.Updates }
                 *     
                 */
                public void setUpdates(Manifest.Properties.Files.File.Updates value) {
                    this.updates = value;
                }

                /**
                 * Gets the value of the deletes property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link Manifest.Properties.Files.File.Deletes }
                 *     
                 */
                public Manifest.Properties.Files.File.Deletes getDeletes() {
                    return deletes;
                }

                /**
                 * Sets the value of the deletes property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link Manifest.Properties.Files.File.Deletes }
                 *     
                 */
                public void setDeletes(Manifest.Properties.Files.File.Deletes value) {
                    this.deletes = value;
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
                 *         &lt;element ref="{}delete" maxOccurs="unbounded"/>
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
                    "delete"
                })
                public static class Deletes {

                    // Each property delete entry carries only a key. The list keeps document
                    // order, and an empty deletes element still unmarshals.
                    @XmlElement(required = true)
                    protected List<Manifest.Properties.Files.File.Deletes.Delete> delete;

                    /**
                     * Gets the value of the delete property.
                     * 
                     * <p>
                     * This accessor method returns a reference to the live list,
                     * not a snapshot. Therefore any modification you make to the
                     * returned list will be present inside the JAXB object.
                     * This is why there is not a <CODE>set</CODE> method for the delete property.
                     * 
                     * <p>
                     * For example, to add a new item, do as follows:
                     * <pre>
                     *    getDelete().add(newItem);
                     * </pre>
                     * 
                     * 
                     * <p>
                     * Objects of the following type(s) are allowed in the list
                     * {@link Manifest.Properties.Files.File.Deletes.Delete }
                     * 
                     * 
                     */
                    public List<Manifest.Properties.Files.File.Deletes.Delete> getDelete() {
                        // Created on first read, so this getter never returns null. Changes made
                        // through the returned list are written on the next marshal.
                        if (delete == null) {
                            delete = new ArrayList<Manifest.Properties.Files.File.Deletes.Delete>();
                        }
                        return this.delete;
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
                     *         &lt;element ref="{}key"/>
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
                        "key"
                    })
                    public static class Delete {

                        // key is taken as written. With the xs:string mapping, whitespace inside
                        // the element is not trimmed.
                        @XmlElement(required = true)
                        protected String key;

                        /**
                         * Gets the value of the key property.
                         * 
                         * @return
                         *     possible object is
                         *     {@link String }
                         *     
                         */
                        public String getKey() {
                            return key;
                        }

                        /**
                         * Sets the value of the key property.
                         * 
                         * @param value
                         *     allowed object is
                         *     {@link String }
                         *     
                         */
                        public void setKey(String value) {
                            this.key = value;
                        }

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
                 *         &lt;element ref="{}update" maxOccurs="unbounded"/>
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
                    "update"
                })
                public static class Updates {

                    // Each property update carries key, value and comment. The list keeps document
                    // order, and an empty updates element still unmarshals.
                    @XmlElement(required = true)
                    protected List<Manifest.Properties.Files.File.Updates.Update> update;

                    /**
                     * Gets the value of the update property.
                     * 
                     * <p>
                     * This accessor method returns a reference to the live list,
                     * not a snapshot. Therefore any modification you make to the
                     * returned list will be present inside the JAXB object.
                     * This is why there is not a <CODE>set</CODE> method for the update property.
                     * 
                     * <p>
                     * For example, to add a new item, do as follows:
                     * <pre>
                     *    getUpdate().add(newItem);
                     * </pre>
                     * 
                     * 
                     * <p>
                     * Objects of the following type(s) are allowed in the list
                     * {@link Manifest.Properties.Files.File.Updates.Update }
                     * 
                     * 
                     */
                    public List<Manifest.Properties.Files.File.Updates.Update> getUpdate() {
                        // Created on first read, so this getter never returns null. Entries are
                        // added through the returned list, since there is no setter.
                        if (update == null) {
                            update = new ArrayList<Manifest.Properties.Files.File.Updates.Update>();
                        }
                        return this.update;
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
                     *         &lt;element ref="{}key"/>
                     *         &lt;element ref="{}value"/>
                     *         &lt;element ref="{}comment"/>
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
                        "key",
                        "value",
                        "comment"
                    })
                    public static class Update {

                        // All three strings are required, comment included. An element written
                        // empty, such as <comment/>, reads as an empty string, while a missing
                        // element leaves the field null, so the two cases differ after unmarshal.
                        @XmlElement(required = true)
                        protected String key;
                        @XmlElement(required = true)
                        protected String value;
                        @XmlElement(required = true)
                        protected String comment;

                        /**
                         * Gets the value of the key property.
                         * 
                         * @return
                         *     possible object is
                         *     {@link String }
                         *     
                         */
                        public String getKey() {
                            return key;
                        }

                        /**
                         * Sets the value of the key property.
                         * 
                         * @param value
                         *     allowed object is
                         *     {@link String }
                         *     
                         */
                        public void setKey(String value) {
                            this.key = value;
                        }

                        /**
                         * Gets the value of the value property.
                         * 
                         * @return
                         *     possible object is
                         *     {@link String }
                         *     
                         */
                        public String getValue() {
                            return value;
                        }

                        /**
                         * Sets the value of the value property.
                         * 
                         * @param value
                         *     allowed object is
                         *     {@link String }
                         *     
                         */
                        public void setValue(String value) {
                            this.value = value;
                        }

                        /**
                         * Gets the value of the comment property.
                         * 
                         * @return
                         *     possible object is
                         *     {@link String }
                         *     
                         */
                        public String getComment() {
                            return comment;
                        }

                        /**
                         * Sets the value of the comment property.
                         * 
                         * @param value
                         *     allowed object is
                         *     {@link String }
                         *     
                         */
                        public void setComment(String value) {
                            this.comment = value;
                        }

                    }

                }

            }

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
     *         &lt;element ref="{}script" maxOccurs="unbounded" minOccurs="0"/>
     *         &lt;element ref="{}javaRunner" maxOccurs="unbounded" minOccurs="0"/>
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
        "script",
        "javaRunner"
    })
    public static class Scripts {

        // Both lists are optional and may be empty. They are held separately, and propOrder puts
        // script first. Marshalling therefore writes every script before any javaRunner, so input
        // that interleaves the two loses that interleaving when written back.
        protected List<Manifest.Scripts.Script> script;
        protected List<Manifest.Scripts.JavaRunner> javaRunner;

        /**
         * Gets the value of the script property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the script property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getScript().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Manifest.Scripts.Script }
         * 
         * 
         */
        public List<Manifest.Scripts.Script> getScript() {
            // Created on first read, so this returns an empty list, never null, when the scripts
            // element holds no script children.
            if (script == null) {
                script = new ArrayList<Manifest.Scripts.Script>();
            }
            return this.script;
        }

        /**
         * Gets the value of the javaRunner property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the javaRunner property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getJavaRunner().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Manifest.Scripts.JavaRunner }
         * 
         * 
         */
        public List<Manifest.Scripts.JavaRunner> getJavaRunner() {
            // Same lazy creation as getScript(). The javaRunner entries are kept apart from the
            // script entries, so their relative order with scripts is not held.
            if (javaRunner == null) {
                javaRunner = new ArrayList<Manifest.Scripts.JavaRunner>();
            }
            return this.javaRunner;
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
         *         &lt;element name="class" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *         &lt;element ref="{}method"/>
         *         &lt;element ref="{}params" minOccurs="0"/>
         *         &lt;element ref="{}retvalue"/>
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
            "clazz",
            "method",
            "params",
            "retvalue"
        })
        public static class JavaRunner {

            // class is a Java keyword, so the field is called clazz and this annotation keeps the
            // XML element name class. propOrder must still name the field clazz, not the element.
            // Renaming the field leaves the XML unchanged as long as this name stays.
            @XmlElement(name = "class", required = true)
            protected String clazz;
            @XmlElement(required = true)
            protected String method;
            // params is optional. Callers need to tell an absent params element, which leaves this
            // null, from one present with no param children, which gives an empty list from
            // getParam().
            protected Manifest.Scripts.JavaRunner.Params params;
            // retvalue is kept as text; no conversion to any type is done here.
            @XmlElement(required = true)
            protected String retvalue;

            /**
             * Gets the value of the clazz property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getClazz() {
                return clazz;
            }

            /**
             * Sets the value of the clazz property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setClazz(String value) {
                this.clazz = value;
            }

            /**
             * Gets the value of the method property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getMethod() {
                return method;
            }

            /**
             * Sets the value of the method property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setMethod(String value) {
                this.method = value;
            }

            /**
             * Gets the value of the params property.
             * 
             * @return
             *     possible object is
             *     {@link Manifest.Scripts.JavaRunner.Params }
             *     
             */
            public Manifest.Scripts.JavaRunner.Params getParams() {
                return params;
            }

            /**
             * Sets the value of the params property.
             * 
             * @param value
             *     allowed object is
             *     {@link Manifest.Scripts.JavaRunner.Params }
             *     
             */
            public void setParams(Manifest.Scripts.JavaRunner.Params value) {
                this.params = value;
            }

            /**
             * Gets the value of the retvalue property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getRetvalue() {
                return retvalue;
            }

            /**
             * Sets the value of the retvalue property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setRetvalue(String value) {
                this.retvalue = value;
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
             *         &lt;element ref="{}param" maxOccurs="unbounded"/>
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
                "param"
            })
            public static class Params {

                // The params element itself is optional, but once present the schema expects at
                // least one param. The field is not marked required, and an empty params element
                // still unmarshals.
                protected List<Manifest.Scripts.JavaRunner.Params.Param> param;

                /**
                 * Gets the value of the param property.
                 * 
                 * <p>
                 * This accessor method returns a reference to the live list,
                 * not a snapshot. Therefore any modification you make to the
                 * returned list will be present inside the JAXB object.
                 * This is why there is not a <CODE>set</CODE> method for the param property.
                 * 
                 * <p>
                 * For example, to add a new item, do as follows:
                 * <pre>
                 *    getParam().add(newItem);
                 * </pre>
                 * 
                 * 
                 * <p>
                 * Objects of the following type(s) are allowed in the list
                 * {@link Manifest.Scripts.JavaRunner.Params.Param }
                 * 
                 * 
                 */
                public List<Manifest.Scripts.JavaRunner.Params.Param> getParam() {
                    // The list is created on first read, so this getter never returns null.
                    // Entries keep document order, which is the order a caller sees the parameters
                    // in.
                    if (param == null) {
                        param = new ArrayList<Manifest.Scripts.JavaRunner.Params.Param>();
                    }
                    return this.param;
                }


                /**
                 * <p>Java class for anonymous complex type.
                 * 
                 * <p>The following schema fragment specifies the expected content contained within this class.
                 * 
                 * <pre>
                 * &lt;complexType>
                 *   &lt;simpleContent>
                 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
                 *       &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}string"/>
                 *     &lt;/extension>
                 *   &lt;/simpleContent>
                 * &lt;/complexType>
                 * </pre>
                 * 
                 * 
                 */
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {
                    "value"
                })
                public static class Param {

                    // value takes the element's text content and type comes from an attribute, so
                    // a param reads as <param type="...">text</param>. A class with an XmlValue
                    // field may not also map fields to child elements; adding one makes
                    // JAXBContext creation fail. Attributes have no order, which is why only value
                    // is listed in propOrder.
                    @XmlValue
                    protected String value;
                    @XmlAttribute
                    protected String type;

                    /**
                     * Gets the value of the value property.
                     * 
                     * @return
                     *     possible object is
                     *     {@link String }
                     *     
                     */
                    public String getValue() {
                        return value;
                    }

                    /**
                     * Sets the value of the value property.
                     * 
                     * @param value
                     *     allowed object is
                     *     {@link String }
                     *     
                     */
                    public void setValue(String value) {
                        this.value = value;
                    }

                    /**
                     * Gets the value of the type property.
                     * 
                     * @return
                     *     possible object is
                     *     {@link String }
                     *     
                     */
                    public String getType() {
                        return type;
                    }

                    /**
                     * Sets the value of the type property.
                     * 
                     * @param value
                     *     allowed object is
                     *     {@link String }
                     *     
                     */
                    public void setType(String value) {
                        this.type = value;
                    }

                }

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
         *         &lt;element ref="{}name"/>
         *         &lt;element ref="{}result"/>
         *       &lt;/sequence>
         *       &lt;attribute ref="{}OS"/>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "name",
            "result"
        })
        public static class Script {

            // name and result are required strings, taken as written. The optional OS attribute is
            // mapped separately below.
            @XmlElement(required = true)
            protected String name;
            @XmlElement(required = true)
            protected String result;
            // The XML attribute is named OS in capitals, while the field and its accessors use os
            // and getOS. Changing the name here changes the attribute a manifest has to carry. The
            // attribute is optional, so a script entry without it reads back as null, not as an
            // empty string.
            @XmlAttribute(name = "OS")
            protected String os;

            /**
             * Gets the value of the name property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getName() {
                return name;
            }

            /**
             * Sets the value of the name property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setName(String value) {
                this.name = value;
            }

            /**
             * Gets the value of the result property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getResult() {
                return result;
            }

            /**
             * Sets the value of the result property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setResult(String value) {
                this.result = value;
            }

            /**
             * Gets the value of the os property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getOS() {
                return os;
            }

            /**
             * Sets the value of the os property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setOS(String value) {
                this.os = value;
            }

        }

    }

}
