package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class MyESBFtpOutboundServiceParser extends AbstractMyESBNestedComponentParser {
	
	private static final String RESOURCELOCATIONFTP = "/com/torvolia/myesb/connect/config/xml/myesb-ftp-outbound-service.xml";
	private static final String RESOURCELOCATIONFTPS = "/com/torvolia/myesb/connect/config/xml/myesb-ftps-outbound-service.xml";
	private static final String RESOURCELOCATIONSFTP = "/com/torvolia/myesb/connect/config/xml/myesb-sftp-outbound-service.xml";

	private static final String MAINCOMPONENT = "gateway";  //the name of the main component in the Spring-Integration namespace
	

	public MyESBFtpOutboundServiceParser() {
		super(MAINCOMPONENT);
	}

	@Override
	protected void parseInit() {
		setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATIONFTP);
						
		//overwrite the default value of the attribute
		addAttribute("host",null);
		addAttribute("port","21");
		addAttribute("username", null);
		addAttribute("password", null);
		//define passive/active mode, default active mode!
		addAttribute("mode", "0");
		//define ascii/binary transfer, default is binary filetype
		addAttribute("filetype", "2");
		//default buffersize
		addAttribute("buffer", "10000");
		//remote file separator
		addAttribute("remote-file-separator", "/");
		addAttribute("messagepart-in", "msgprt0");
		addAttribute("messagepart-out", "msgprt0");
		//does the payload has to be serialized?
		addAttribute("serialize", "false");
		//filename extension
		addAttribute("filename-extension", "");
		//header that holds the filename
		addAttribute("filename-from-header","connectmessageID");

		addAttribute("auto-create-remote-dir", "false");
		
		//upload under a temporary file name by default
		addAttribute("use-temporary-file-name", "true");
		
		addAttribute("sftp-privatekey", null);
		addAttribute("sftp-privatekeypassphrase", null);
		addAttribute("sftp-serveralivecountmax", null);
		addAttribute("sftp-serveraliveinterval", null);
		addAttribute("sftp-sockettimeout", null);
	
		
	}

	/**
	 * The remote directory is read as in the producer: remote-directory, else
	 * remote-directory-from-header as the SpEL expression "headers.<name>", else "./".
	 */
	@Override
	protected void preParseInternal(Element element, ParserContext parserContext) {
		
		MyESBFtpProducerParser.putRemoteDirectory(element);

		//mode: active/passive can be given by name
		//have to change it to the attribute
		if(element.hasAttribute("mode")) {
			// Names are matched ignoring case: ACTIVE becomes 0 and PASSIVE becomes 2. Other
			// values are kept as given.
			String value = element.getAttribute("mode");
			if(value.equalsIgnoreCase("ACTIVE")) {
				element.setAttribute("mode", "0");
			} else if(value.equalsIgnoreCase("PASSIVE")) {
				element.setAttribute("mode", "2");
			}
		}
		
		//filetype: ascii/binary | EBCDIC can be given by name
		if(element.hasAttribute("filetype")) {
			// ASCII becomes 0, EBCDIC 1 and BINARY 2, ignoring case. Other values are kept, and
			// the default is 2.
			String value = element.getAttribute("filetype");
			if(value.equalsIgnoreCase("ASCII")) {
				element.setAttribute("filetype", "0");
			} else if(value.equalsIgnoreCase("EBCDIC")) {
				element.setAttribute("filetype", "1");
			} else if(value.equalsIgnoreCase("BINARY")) {
				element.setAttribute("filetype", "2");
			}
		}
		
		//change ftptype: FTP, FTPS, SFTP based on ftptype parameter
    	if(element.hasAttribute("ftptype")) {
    		String type = element.getAttribute("ftptype");
    	    // FTP and any unknown ftptype fall to the default branch and keep the FTP resource set
    	    // in parseInit. The match ignores case.
    	    switch (type.toUpperCase()) {
    		        case "SFTP":
						//overwrite RESOURCELOCATION
						setResourceLocation(RESOURCELOCATIONSFTP);
    					// SFTP uses port 22 unless a non-empty port is given.
    					if(!element.hasAttribute("port") || element.getAttribute("port")==null || "".equals(element.getAttribute("port"))) {
    					    element.setAttribute("port", "22");
    					} else {
    						element.setAttribute("port", element.getAttribute("port"));
    					}
    					break;
    		        case "FTPS":
			    		//overwrite RESOURCELOCATION
						setResourceLocation(RESOURCELOCATIONFTPS);
    		            break;
    		        default:
    		            break;
    		    }
    	}	
	}

}
