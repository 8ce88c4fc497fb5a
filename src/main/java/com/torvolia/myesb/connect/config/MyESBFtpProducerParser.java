/*
 * Maps a producer element onto one of three XML templates (FTP, SFTP or FTPS) before the shared
 * root-component parsing runs. parseInit selects the FTP template and registers the attribute
 * names with their values. preParseInternal then rewrites the element in place: it turns mode and
 * filetype words into numeric codes, and it switches the template and port for SFTP or FTPS. The
 * remote directory choice goes into the static properties shared through
 * AbstractMyESBBeanDefinitionParser, not into the element.
 */
package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class MyESBFtpProducerParser extends AbstractMyESBRootComponentParser {
	private static final String RESOURCELOCATIONFTP = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-ftp-producer.xml";
	private static final String RESOURCELOCATIONSFTP = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-sftp-producer.xml";
	private static final String RESOURCELOCATIONFTPS = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-ftps-producer.xml";

	@Override
	protected void parseInit() {
		setIdPropertyName("myesb-component-id");
		// The FTP template is the starting point; preParseInternal replaces it only when ftptype
		// names SFTP or FTPS.
		setResourceLocation(RESOURCELOCATIONFTP);

		addAttribute("host", null);
		// Port 21 stays in force for FTP and FTPS; for SFTP, 22 is written onto the element itself
		// when no port is given.
		addAttribute("port", "21");
		addAttribute("username", null);
		addAttribute("password", null);
		addAttribute("mode", "0");
		addAttribute("filetype", "2");
		addAttribute("buffer", "10000");
		addAttribute("remote-file-separator", "/");
		addAttribute("messagepart", "msgprt0");
		addAttribute("serialize", "false");
		addAttribute("filename-extension", "");
		addAttribute("filename-from-header", "connectmessageID");
		addAttribute("auto-create-remote-dir", "false");
		addAttribute("use-temporary-file-name", "true");
		// SFTP attributes
		addAttribute("sftp-privatekey", null);
		addAttribute("sftp-privatekeypassphrase", null);
		addAttribute("sftp-serveralivecountmax", null);
		addAttribute("sftp-serveraliveinterval", null);
		addAttribute("sftp-sockettimeout", null);

	}

	@Override
	protected void preParseInternal(Element element, ParserContext ctx) {

		putRemoteDirectory(element);

		// Matching ignores case. Any other value, such as an already numeric "2", is left
		// untouched, so ACTIVE becomes "0" and PASSIVE becomes "2".
		if (element.hasAttribute("mode")) {
			String value = element.getAttribute("mode");
			if (value.equalsIgnoreCase("ACTIVE")) {
				element.setAttribute("mode", "0");
			} else if (value.equalsIgnoreCase("PASSIVE")) {
				element.setAttribute("mode", "2");
			}
		}
		// Same pattern: ASCII gives "0", EBCDIC "1" and BINARY "2"; unknown words pass through as
		// written.
		if (element.hasAttribute("filetype")) {
			String value = element.getAttribute("filetype");
			if (value.equalsIgnoreCase("ASCII")) {
				element.setAttribute("filetype", "0");
			} else if (value.equalsIgnoreCase("EBCDIC")) {
				element.setAttribute("filetype", "1");
			} else if (value.equalsIgnoreCase("BINARY")) {
				element.setAttribute("filetype", "2");
			}
		}


		if (element.hasAttribute("ftptype")) {
			String type = element.getAttribute("ftptype");
			// Upper-casing makes "sftp" and "SFTP" equal; FTP and unrecognised values keep the FTP
			// template.
			switch (type.toUpperCase()) {
			case "FTP":
				break;
			case "SFTP":
				setResourceLocation(RESOURCELOCATIONSFTP);
				// A present, non-empty port is kept as given; a missing or empty one becomes "22".
				// For example, port="" with ftptype="sftp" yields 22.
				if (element.hasAttribute("port") && element.getAttribute("port") != null
						&& element.getAttribute("port").equals("") == false) {
					element.setAttribute("port", element.getAttribute("port"));
				} else {
					element.setAttribute("port", "22");
				}
				break;
			case "FTPS":
				setResourceLocation(RESOURCELOCATIONFTPS);
				break;
			default:
				break;

			}
		}

	}

	/**
	 * remote-directory wins over remote-directory-from-header. With neither, the literal "./" is used
	 * (also by ftp-outbound-service). The stored attribute name tells the template whether the value
	 * is a literal or an expression.
	 */
	static void putRemoteDirectory(Element element) {
		if (element.hasAttribute("remote-directory")) {
			String value = element.getAttribute("remote-directory");
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-attribute", "remote-directory");
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-value", value);
		} else if (element.hasAttribute("remote-directory-from-header")) {
			String value = element.getAttribute("remote-directory-from-header");
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-attribute", "remote-directory-expression");
			// Example: remote-directory-from-header="targetDir" stores the expression
			// headers.targetDir.
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-value", "headers." + value + "");
		} else {
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-attribute", "remote-directory");
			AbstractMyESBBeanDefinitionParser.getMyesbProperties().put("remote-directory-value", "./");
		}
	}
}
