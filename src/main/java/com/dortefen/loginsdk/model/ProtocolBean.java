package com.dortefen.loginsdk.model;

import java.io.Serializable;

/**
 * A protocol shown on the login pages: its name, its link and where it is shown.
 */
public class ProtocolBean implements Serializable {
    public String protocolName;
    public String protocolLink;
    public int position;
}
