/*
 * Converts XSL-FO content into PDF bytes with Apache FOP, either in place inside a ConnectMessage
 * part or as a returned byte array. invoke chooses a path by payload type, and every converting
 * path ends in transform, which pipes the input through an identity transformer into a FOP handler
 * that writes the PDF into memory. The FopFactory and the configurable part id are the only state
 * kept between calls.
 */
package com.torvolia.myesb.connect.fop;

import com.torvolia.myesb.connect.service.AbstractMyESBService;
import com.torvolia.myesb.connect.util.ConnectUtils;
import com.torvolia.myesb.eaf.pojo.impl.ConnectMessageFactoryImpl;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.w3c.dom.Document;

@ManagedResource
public class FOPService extends AbstractMyESBService {

    private final Logger logger = LoggerFactory.getLogger(FOPService.class);

    /**
     * The factory's base URI is ".", so relative references in the FO input, such as images or
     * fonts, are resolved against the process's working directory.
     */
    private final FopFactory fopFactory =
                             FopFactory.newInstance(new File(".").toURI());
    
    /**
     * Id of the part read and overwritten on the ConnectMessage path; invoke falls back to
     * "msgprt0" when this is null or empty.
     */
    private String messagepart = "msgprt0";
    
    /**
     *
     * Get the message part of interest.
     *
     * @return Returns the messagepart.
     */
    @ManagedAttribute
    public String getMessagepart() {
        return messagepart;
    }

    /**
     *
     * Sets the messagepart.
     *
     * @param messagepart The messagepart to set.
     */
    @ManagedAttribute
    public void setMessagepart(String messagepart) {
        this.messagepart = messagepart;
    }    
    
    @Override
    public Object invoke(Object content) throws Exception {

        // A ConnectMessage is changed in place and the message itself is returned by the final
        // return. Byte arrays, strings and DOM documents return the PDF bytes instead, and any
        // other payload passes through unchanged.
        if (content instanceof ConnectMessage) {
            ConnectMessage cm = (ConnectMessage)content;
            if (messagepart != null && !"".equals(messagepart)) {
                convertXML2PDF(cm, messagepart);
            } else {
                convertXML2PDF(cm, "msgprt0");
            }
        } else if (content instanceof byte[]) {
            return transform((byte[])content);
        } else if (content instanceof String) {
            // getBytes with no charset uses the platform default encoding, so how non-ASCII FO
            // text is read depends on the JVM setting.
            return transform(content.toString().getBytes());
        } else if (content instanceof Document) {
            return transform(ConnectUtils.documentToString((Document)content).getBytes());
        }
        
        return content;

   }
    
   public void convertXML2PDF(ConnectMessage msg, String part) throws IOException, FOPException, TransformerException {
        // The part count is only logged and does not affect the conversion.
        int numParts = msg.getNumberOfParts();

        logger.debug("Running Transformation from FO supplied in body of message part.");
        logger.debug("Num Parts: {}", numParts);

        logger.debug("Performing transformation on part: {}", part);

        // Call Actual Transform ....
        byte[] buf = transform(msg.getPartById(part).getContent().toString().getBytes());

        // The PDF bytes go into a new byte-array part added under the same id as the source FO
        // part, so the message carries the PDF under that id afterwards.
        ConnectMessagePart<byte[]> cmp = ConnectMessageFactoryImpl.getFactory().createByteArrayMessagePart();
        cmp.setContent(buf);
        msg.addPart(part, cmp);
    }
   
    private byte[] transform(byte[] input) throws TransformerException, FOPException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // newFop binds the PDF output to os, so everything FOP renders while the transformer feeds
        // its handler ends up in os.
        Fop fop = fopFactory.newFop("application/pdf", os);
        byte[] buf = null;

        ByteArrayInputStream bais = new ByteArrayInputStream(input);
        DataInputStream in = new DataInputStream(bais);

        try {
            // Setup JAXP using identity transformer
            TransformerFactory factory = TransformerFactory.newInstance();
            // Do not resolve external DTDs or stylesheets from the supplied FO
            try {
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            } catch (IllegalArgumentException e) {
                // Factories that do not recognise these attributes throw IllegalArgumentException,
                // and the transform then runs without them.
                logger.debug("[PDF_Transformation]: external access attributes not supported");
            }
            // With no stylesheet the transformer copies the input as is, so the input must already
            // be XSL-FO.
            Transformer transformer = factory.newTransformer(); // identity transformer

            // Setup input and output for XSLT transformation
            // Setup input stream
            Source src = new StreamSource(in);

            // Resulting SAX events (the generated FO) must be piped through to FOP
            Result res = new SAXResult(fop.getDefaultHandler());

            // Start XSLT transformation and FOP processing
            transformer.transform(src, res);

            // Result assigned to pdf byte stream
            buf = os.toByteArray();

            logger.debug("[PDF_Transformation]: finished transforming ");
        } finally {
            // The finally block only logs, so Transformer and FOP exceptions reach the caller, and
            // buf is returned only after a completed transform.
            logger.debug("[PDF_Transformation]: finished running service...");
        }
        
        return buf;
    }
}
