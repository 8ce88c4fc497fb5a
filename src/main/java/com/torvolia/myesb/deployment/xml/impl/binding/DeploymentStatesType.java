/*
 * Binds the deploymentStatesType schema enumeration of nineteen constants, and the XML text of
 * each is its constant name.
 */
package com.torvolia.myesb.deployment.xml.impl.binding;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for deploymentStatesType.
 * 
 */
@XmlType(name = "deploymentStatesType")
@XmlEnum
public enum DeploymentStatesType {

    STARTDEPLOYMENT,
    TAILORARTEFACTS,
    TAILORMAPPINGS,
    APPLYMAPPINGS,
    CONNECTTOAGENT,
    SEEDENV,
    REMOVEFROMENV,
    STARTINTERFACE,
    STOPINTERFACE,
    CONNECTSOURCE,
    TESTSOURCE,
    SUCCESSTESTSOURCE,
    CONNECTRECIPIENT,
    TESTRECIPIENT,
    SUCCESSTESTRECIPIENT,
    SEEDMONITOR,
    OVERALLTESTSTART,
    OVERALLTESTSUCCES,
    FINISHED;

    public String value() {
        return name();
    }

    /**
     * Converts by exact constant name, so lowercase or unknown text throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static DeploymentStatesType fromValue(String v) {
        return valueOf(v);
    }

}
