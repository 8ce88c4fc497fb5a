package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class MyESBFtpCommandGatewayParser extends AbstractMyESBNestedComponentParser {
	
	private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-ftp-command-gateway.xml";

	private static final String MAINCOMPONENT = "gateway";  //the name of the main component in the Spring-Integration namespace
	

	public MyESBFtpCommandGatewayParser() {
		super(MAINCOMPONENT);
	
	}

	/**
	 * Registers the accepted attributes with their defaults, where null means no default. mode "0"
	 * and filetype "2" match the codes preParseInternal produces for ACTIVE and BINARY.
	 */
	@Override
	protected void parseInit() {
		setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);
						
		//overwrite the default value of the attribute
		addAttribute("host",null);
		addAttribute("port","21");
		addAttribute("username", null);
		addAttribute("password", null);
		
		addAttribute("mode", "0");
		addAttribute("filetype", "2");
		
		addAttribute("buffer", "10000");
		addAttribute("filename-extension", "");
		
		addAttribute("filename-from-header", "connectmessageID");
		
		addAttribute("command", "ls");
		addAttribute("command-options", "");
		
		addAttribute("remote-file-separator", "/");
		addAttribute("auto-create-remote-dir", "false");
		
		addAttribute("local-filename-generator-expression", "");
		addAttribute("temporary-file-suffix", ".downloading");
			
		addAttribute("messagepart-in", "msgprt0");
		addAttribute("messagepart-out", "msgprt0");
		addAttribute("serialize", "false");
		
		
	}

	/**
	 * preParseInternal turns the directory, filename and move attributes into text snippets kept
	 * in the shared properties. It then rewrites mode and filetype names to numeric codes on the
	 * element itself. In each else-if chain only the first attribute present counts. So
	 * remote-directory wins over remote-directory-from-header, and a filename pattern wins over a
	 * regex, a plain name or a header name.
	 */
	@Override
	protected void preParseInternal(Element element, ParserContext parserContext) {
		// A slash is added only when the directory lacks a trailing one and the name lacks a
		// leading one. So "/in/" with "a.txt" and "/in" with "/a.txt" both give a
		// file_remoteDirectory header of "/in/a.txt".
		if(element.hasAttribute("remote-directory")) {
			//header expression from value
			String value = element.getAttribute("remote-directory");
			
			if(element.hasAttribute("remote-filename-pattern")) {
				//so we place the header expression in the outbound channel adapter
				String valueRemoteFileName = element.getAttribute("remote-filename-pattern");
				
				//add a slash to the directory if needed
				if(!value.endsWith("/") && !valueRemoteFileName.startsWith("/")) {
					value = value.concat("/");
				}
				
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("filtering-attribute", "filename-pattern");
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("filter-value", value);
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("header-expression", "headers.file_remoteDirectory");
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-header", "<header name=\"file_remoteDirectory\" value=\"" + value + valueRemoteFileName +"\"/>");
			} else if(element.hasAttribute("remote-filename-regex")) {
				//so we place the header expression in the outbound channel adapter
				String valueRemoteFileName = element.getAttribute("remote-filename-regex");
				
				//add a slash to the directory if needed
				if(!value.endsWith("/") && !valueRemoteFileName.startsWith("/")) {
					value = value.concat("/");
				}
				
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("filtering-attribute", "filename-regex");
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("filter-value", value);
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("header-expression", "headers.file_remoteDirectory");
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-header", "<header name=\"file_remoteDirectory\" value=\"" + value + valueRemoteFileName +"\"/>");
				
			} else if(element.hasAttribute("remote-filename")) {
				//so we add an extra transformer to add the filename in the HEADER
				String valueRemoteFileName = element.getAttribute("remote-filename");	
				
				//add a slash to the directory if needed
				if(!value.endsWith("/") && !valueRemoteFileName.startsWith("/")) {
					value = value.concat("/");
				}
								
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("header-expression", "headers.file_remoteDirectory");
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-header", "<header name=\"file_remoteDirectory\" value=\"" + value + valueRemoteFileName +"\"/>");
				
			} else if(element.hasAttribute("remote-filename-from-header")) {
				// The file name only arrives at runtime from the header named here, so the slash
				// is always added and the two parts are joined in SpEL. For example, "/in" with
				// header "fname" gives header value "/in/" and expression
				// "headers.file_remoteDirectory + headers.fname".
				String valueRemoteFileName = element.getAttribute("remote-filename-from-header");	
				
				//add a slash ??
				if(!value.endsWith("/")) {
					value = value.concat("/");
				}
				
				//because of the concatenation, we need a tranformer !!!!
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("header-expression", "headers.file_remoteDirectory + headers."+valueRemoteFileName);
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-header", "<header name=\"file_remoteDirectory\" value=\"" + value + "\"/>");
			} else {
				// With a directory but no filename attribute, the header holds the directory
				// exactly as given, with no slash added.
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("header-expression", "headers.file_remoteDirectory");
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-header", "<header name=\"file_remoteDirectory\" value=\"" + value + "\"/>");
			}
						
		} else if(element.hasAttribute("remote-directory-from-header")) {
			//so we add an extra transformer to add the filename in the HEADER
			String value = element.getAttribute("remote-directory-from-header");
			
			// Here value is a header name, not a path, so it is spliced into SpEL. For example,
			// "dir" gives "headers.dir + '/' +headers.file_remoteFileNamePattern".
			if(element.hasAttribute("remote-filename-pattern")) {
				//so we place the header expression in the outbound channel adapter
				String valueRemoteFileName = element.getAttribute("remote-filename-pattern");
				
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("filtering-attribute", "filename-pattern");
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("filter-value", value);
				//so we place the header expression in the outbound channel adapter
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("header-expression", "headers."+value+" + '/' +headers.file_remoteFileNamePattern");
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-header", "<header name=\"file_remoteFileNamePattern\" value=\"" + valueRemoteFileName +"\"/>");
			} else if(element.hasAttribute("remote-filename-regex")) {
				//so we place the header expression in the outbound channel adapter
				String valueRemoteFileName = element.getAttribute("remote-filename-regex");
				
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("filtering-attribute", "filename-regex");
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("filter-value", value);
				//so we place the header expression in the outbound channel adapter
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("header-expression", "headers."+value+" + '/' +headers.file_remoteFileNameRegex");
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-header", "<header name=\"file_remoteFileNameRegex\" value=\"" + valueRemoteFileName +"\"/>");
				
			} else if(element.hasAttribute("remote-filename")) {
				//so we add an extra transformer to add the filename in the HEADER
				String valueRemoteFileName = element.getAttribute("remote-filename");
				
				// An empty remote-filename adds no header, and the expression reads the directory
				// header alone. A non-empty name goes into file_remoteFileName and is joined
				// behind a '/' at runtime.
				if(!valueRemoteFileName.equals("")) {
					AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("header-expression", "headers."+value+" + '/' +headers.file_remoteFileName");
					AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-header", "<header name=\"file_remoteFileName\" value=\"" + valueRemoteFileName +"\"/>");
				} else {
					AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("header-expression", "headers."+value);
					AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-header", "");
				}
			
			} else if(element.hasAttribute("remote-filename-from-header")) {
				//so we add an extra transformer to add the filename in the HEADER
				String valueRemoteFileName = element.getAttribute("remote-filename-from-header");
				//so we place the header expression in the outbound channel adapter
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("header-expression", "headers."+value+" + '/' + headers."+valueRemoteFileName+"");
				// Both parts come from headers, so no extra header is needed and the snippet is
				// set to empty text rather than left unset.
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-header", "");
				
			} else {
				//so we place the header expression in the outbound channel adapter
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("header-expression", "headers."+value);
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-header", "");
			}			
		} 
		
		
		//build the local directory options from the local-directory or local-directory-expression attribute
		if(element.hasAttribute("local-directory")) {
			
			// local-directory wins over local-directory-expression. The chosen one is stored as a
			// complete XML attribute, e.g. local-directory="/tmp/in", and as empty text when
			// neither is given.
			String value = element.getAttribute("local-directory");
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("local-directory-options", "local-directory=\"" + value + "\"");
			
		//possibility no 2, the local-directory-expression attribute
		} else if(element.hasAttribute("local-directory-expression")) {
			String value = element.getAttribute("local-directory-expression");
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("local-directory-options", "local-directory-expression=\"" + value + "\"");
			
		//there was no local directory definition
		} else if(!element.hasAttribute("local-directory-expression") && !element.hasAttribute("local-directory")) {
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("local-directory-options", "");
		}
		
		//first priority on the move-target-directory
		//this can have two different attributes
		if(element.hasAttribute("move-target-directory")) {
			// A literal move directory goes into a file_renameTo header, and the rename expression
			// reads that header. For example, "/done" with move-target-filename "a.txt" gives
			// "/done/a.txt".
			String value = element.getAttribute("move-target-directory");
			//finally, the move-target-file-name
			if(element.hasAttribute("move-target-filename")) {
				//so we add an extra transformer to add the filename in the HEADER
				String valueMoveFilename = element.getAttribute("move-target-filename");
				//add a slash to the directory?
				if(!value.endsWith("/") && !valueMoveFilename.startsWith("/")) {
					value = value.concat("/");
				}
				
				//we need the complete value in the header
				//so we place the header expression in the outbound channel adapter
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression-header", "<header name=\"file_renameTo\" value=\"" + value + valueMoveFilename +"\"/>");
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression", "rename-expression=\"headers.file_renameTo\"");
			} else if(element.hasAttribute("move-target-filename-from-header")) {
				//header should have a full path!
				String valueMoveFilename = element.getAttribute("move-target-filename-from-header");
				//add an slash??
				if(!value.endsWith("/") && !valueMoveFilename.startsWith("/")) {
					value = value.concat("/");
				}
				//so we place the header expression in the outbound channel adapter
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression-header", "<header name=\"file_renameTo\" value=\"" + value +"\"/>");
				// For example, "/done" with header "fname" gives file_renameTo "/done/" and
				// expression "headers.file_renameTo + headers.fname".
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression", "rename-expression=\"headers.file_renameTo + headers."+valueMoveFilename+"\"");
			
		    //so option no 4: the directory should have the SAME filename => thus is in the remote-directory attribute
			} else {
				//directory exception handling!
				if(!value.endsWith("/")) {
					// Without a move filename, the remote filename is reused and the slash is
					// always added. If neither remote-filename nor remote-filename-from-header is
					// present, no rename keys are written here.
					value = value.concat("/");
				}
				
				//so we add an extra transformer to add the filename in the HEADER
				//we have two possisbilties,  remote-filename or remote-filename-from-header
				//filename from remote-directory-attribute
				if(element.hasAttribute("remote-filename")) {
					String valueRemoteFileName = element.getAttribute("remote-filename");	
										
					//we need the complete value in the header
					//so we place the header expression in the outbound channel adapter
					AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression-header", "<header name=\"file_renameTo\" value=\"" + value + valueRemoteFileName +"\"/>");
					AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression", "rename-expression=\"headers.file_renameTo\"");
				
				//filename from filename-from-header
				} else if(element.hasAttribute("remote-filename-from-header")) {
					String valueRemoteFileName = element.getAttribute("remote-filename-from-header");	
					//we need the complete value in the header
					//so we place the header expression in the outbound channel adapter
					AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression-header", "<header name=\"file_renameTo\" value=\"" + value +"\"/>");
					AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression", "rename-expression=\"headers.file_renameTo + headers."+valueRemoteFileName+"\"");
				}
			}
		//move dir value from header!
		} else if(element.hasAttribute("move-target-directory-from-header")) {
			// Here value names a header holding the move directory, so every rename expression
			// joins it with '/' at runtime.
			String value = element.getAttribute("move-target-directory-from-header");
			//finally, the move-target-filename
			if(element.hasAttribute("move-target-filename")) {
				//so we add an extra transformer to add the filename in the HEADER
				String valueMoveFilename = element.getAttribute("move-target-filename");	
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression-header", "<header name=\"file_targetFileNameHeader\" value=\"" + valueMoveFilename +"\"/>");
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression", "rename-expression=\"headers."+value+" + '/' + headers.file_targetFileNameHeader\"");
			} else if(element.hasAttribute("move-target-filename-from-header")) {
				String valueMoveFilename = element.getAttribute("move-target-filename-from-header");	
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression-header", "");	
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression", "rename-expression=\"headers."+value+" + '/' + headers."+valueMoveFilename+"\"");
			} else if(element.hasAttribute("remote-filename")) {
				String valueRemoteFileName = element.getAttribute("remote-filename");	
				
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression-header", "");	
				// The remote filename is embedded as a quoted SpEL literal. For example, header
				// "dir" with "a.txt" gives rename-expression="headers.dir + '/a.txt'".
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression", "rename-expression=\"headers."+value+" + '/"+valueRemoteFileName+"'\"");
			} else if(element.hasAttribute("remote-filename-from-header")) {
				String valueRemoteFileName = element.getAttribute("remote-filename-from-header");	
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression-header", "");	
				AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression", "rename-expression=\"headers."+value+" + '/' + headers."+valueRemoteFileName+"\"");
			} 
		} else if( !element.hasAttribute("move-target-directory") && 
				   !element.hasAttribute("move-target-directory-from-header" )) {
			// Without any move directory, both rename snippets hold empty text.
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression-header", "");	
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("rename-expression", "");
		}
		
		
		
		//mode: active/passive can be given by name
		//have to change it to the attribute
		if(element.hasAttribute("mode")) {
			// Names are matched ignoring case and replaced on the element by numeric codes: ACTIVE
			// becomes 0 and PASSIVE becomes 2. Any other value, such as a code given directly, is
			// left as it is.
			String value = element.getAttribute("mode");
			if(value.equalsIgnoreCase("ACTIVE")) {
				element.setAttribute("mode", "0");
			} else if(value.equalsIgnoreCase("PASSIVE")) {
				element.setAttribute("mode", "2");
			}
		}
		
		//filetype: ascii/binary | EBCDIC can be given by name
		if(element.hasAttribute("filetype")) {
			// ASCII becomes 0, EBCDIC 1 and BINARY 2, ignoring case. Other values pass through
			// untouched.
			String value = element.getAttribute("filetype");
			if(value.equalsIgnoreCase("ASCII")) {
				element.setAttribute("filetype", "0");
			} else if(value.equalsIgnoreCase("EBCDIC")) {
				element.setAttribute("filetype", "1");
			} else if(value.equalsIgnoreCase("BINARY")) {
				element.setAttribute("filetype", "2");
			}
		}
		
	}

	

}
