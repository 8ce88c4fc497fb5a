/*
 * Renders a fixed one-page XSL-FO document to PDF through an adapter that holds a single
 * fop-service. One test names the input part and the other passes the whole message. Each call
 * loads a fresh context in the temporary folder and runs channel print.pdf on a message whose part
 * msgprt0 holds the FO text. The context is closed even when the run fails.
 */
package com.torvolia.myesb.connect.fop;

import static org.junit.Assert.assertTrue;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.OutsideAdapterFile;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;

public class FOPServiceTest {

	static final String FO = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
			+ "<fo:simple-page-master master-name='A4' page-height='29.7cm' page-width='21cm' margin='2cm'><fo:region-body/></fo:simple-page-master>"
			+ "</fo:layout-master-set><fo:page-sequence master-reference='A4'><fo:flow flow-name='xsl-region-body'>"
			+ "<fo:block>Invoice 1 for Ann</fo:block></fo:flow></fo:page-sequence></fo:root>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * in and out fill the messagepart-in and messagepart-out attributes; resultPart names the part
	 * whose content is cast to byte[], so that part must hold the rendered PDF.
	 */
	private byte[] render(String in, String out, String resultPart) throws Exception {
		ConfigurableApplicationContext ctx = OutsideAdapterFile.load(folder.getRoot(), "<myesb:adapter id='print'><myesb:channel id='pdf'>"
				+ "<myesb:fop-service id='render' messagepart-in='" + in + "' messagepart-out='" + out + "'/></myesb:channel></myesb:adapter>");
		try {
			ConnectMessage result = OutsideAdapterFile.run(ctx, "print.pdf", ConnectMessageUtils.addStringToConnectMessage("msgprt0", FO));
			return (byte[]) result.getPartById(resultPart).getContent();
		} finally {
			ctx.close();
		}
	}

	private static void assertPdf(byte[] pdf) {
		// ISO-8859-1 maps each byte to exactly one char, so the binary body survives intact while
		// the header and the trailing end marker are checked.
		String text = new String(pdf, java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-1.4") && text.trim().endsWith("%%EOF"));
	}

	@Test
	public void rendersFoPartToPdfPart() throws Exception {
		assertPdf(render("msgprt0", "pdf", "pdf"));
	}

	@Test
	public void wholeMessageGetsItsFoPartReplacedByThePdf() throws Exception {
		assertPdf(render("ALL", "msgprt0", "msgprt0"));
	}
}
