package com.hcl.cloudtools.nodered.core.messages;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  
  /**
   * NLS fills each public static String field, such as LOCALHOST, from the key of the same name in
   * this bundle.
   */
  private static final String BUNDLE_NAME = "com.hcl.cloudtools.nodered.core.messages.messages"; //$NON-NLS-1$

  // Constants declared below will be those String held in the messages.properties file in this same package

public static String LOCALHOST;
  static {
    // initialize resource bundle for this Message class
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }
  
  
  /**
   * Never instantiated; use the static fields.
   */
  private Messages() {}
  
}
