/*
 * Root component parser whose initialisation registers no id property, resource or attributes.
 */
package com.torvolia.myesb.connect.config;

/**
 * Notification parser
 * 
 *
 */
public class MyESBNotificationParser extends AbstractMyESBRootComponentParser {

    @Override
    protected void parseInit() {

    };

}
