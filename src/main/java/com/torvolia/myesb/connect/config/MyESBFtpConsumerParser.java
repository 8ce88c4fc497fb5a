package com.torvolia.myesb.connect.config;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class MyESBFtpConsumerParser extends AbstractMyESBRootComponentParser {
	

	
	
	private static final String RESOURCELOCATIONFTP = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-ftp-consumer.xml";
	private static final String RESOURCELOCATIONFTPS = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-ftps-consumer.xml";
	private static final String RESOURCELOCATIONSFTP = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-sftp-consumer.xml";
	
	private boolean addLocalDirInPost = false;
	
	

	public MyESBFtpConsumerParser() {
		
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
		
		addAttribute("mode", "0");
		addAttribute("filetype", "2");
		
		addAttribute("buffer", "10000");
		addAttribute("delete-remote", "true");
		
		addAttribute("filename-pattern", null);
		addAttribute("remote-directory", ".");
		addAttribute("local-directory", null);
		addAttribute("remote-file-separator", "/");
		addAttribute("backup-directory", null);

		addAttribute("messagepart", "msgprt0");
		addAttribute("outputtype", ConnectMessagePartContentType.TEXT.toString());
		
		addAttribute("max-messages-per-poll", "-1");
		// Spring's six-field cron with a leading seconds field, so this polls every 30 seconds.
		addAttribute("cron-expression", "*/30 * * * * *");
		
	    addAttribute("datatimeout", "30000");
		
		addAttribute("sftp-privatekey", null);
		addAttribute("sftp-privatekeypassphrase", null);
		addAttribute("sftp-serveralivecountmax", null);
		addAttribute("sftp-serveraliveinterval", null);
		addAttribute("sftp-sockettimeout", null);
			
	}

	@Override
	protected void preParseInternal(Element element, ParserContext parserContext) {
		
		
		//first thing we should start with is the remote-directory attribute!
		if(element.hasAttribute("remote-directory")) {
			//get value to determine the spel expression/header expression if header 
			String value = element.getAttribute("remote-directory");
			//place in properties
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-attribute", "remote-directory");
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-value", value);
			
		//from header?
		} else if(element.hasAttribute("remote-directory-from-header")) {
			//get value to determine the spel expression/header expression if header 
			String value = element.getAttribute("remote-directory-from-header");
			//place in properties
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-attribute", "remote-directory-expression");
			// A header name becomes a SpEL expression under remote-directory-expression: "dir"
			// gives "headers.dir".
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-value", "headers."+value+"");
		//if is nothing in the remote directory attribute, this trigger a default value
		} else {
			// With neither attribute present, the remote directory value becomes "/".
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-attribute", "remote-directory");
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-value", "/");
		}
		
		
		
		//mode: active/passive can be given by name
		//have to change it to the attribute
		if(element.hasAttribute("mode")) {
			String value = element.getAttribute("mode");
			if(value.equalsIgnoreCase("ACTIVE")) {
				element.setAttribute("mode", "0");
			} else if(value.equalsIgnoreCase("PASSIVE")) {
				element.setAttribute("mode", "2");
			}
		}
		
		//filetype: ascii/binary | EBCDIC can be given by name
		if(element.hasAttribute("filetype")) {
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
    	    // ftptype is matched ignoring case. An unknown value leaves the FTP resource set in
    	    // parseInit.
    	    switch (type.toUpperCase()) {
    		        case "SFTP":
    					//overwrite RESOURCELOCATION
						setResourceLocation(RESOURCELOCATIONSFTP);
						// SFTP falls back to port 22 when the port is absent or empty; a non-empty
						// port is kept.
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
    		        case "FTP":
		    		    // DO NOTHING
    		            break;
    		    }
    	}
    	
    	//default local directory per adapter, channel and component
    	if(!element.hasAttribute("local-directory")) {
    		
    		// These ids must already be in the properties. A missing one is concatenated as the
    		// text "null". For example, a1, c1 and in1 give "./temp/ftp/a1_c1_in1", relative to
    		// the working directory.
    		String adapterId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-adapter-id");
    		String channelId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-channel-id");
    		String componentId = AbstractMyESBBeanDefinitionParser.getMyesbProperties().getProperty("myesb-component-id");
    		
    		
    		element.setAttribute("local-directory", "./temp/ftp/"+adapterId+"_"+channelId+"_"+componentId);
    		
    	} else { 
    		element.setAttribute("local-directory", element.getAttribute("local-directory"));
    	}
	
	}

}
