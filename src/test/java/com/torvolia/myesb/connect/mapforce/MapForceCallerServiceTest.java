/*
 * Loads adapters whose channel carries a mapping-service element naming a Java class with a run
 * method, runs ConnectMessages through channel map.invoices, and checks the parts that come back.
 * adapter writes the adapter XML, with optional extra attributes on the service element. The tests
 * cover two input parts mapped to one output part, the MULTI output type giving one part per
 * output parameter, and a missing class stopping the load with ClassNotFoundException.
 */
package com.torvolia.myesb.connect.mapforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altova.io.DocumentOutput;
import com.altova.io.Input;
import com.altova.io.StringOutput;
import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.OutsideAdapterFile;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;

public class MapForceCallerServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String adapter(String classname) {
		return adapter(classname, "");
	}

	/**
	 * attributes is pasted right after messagepart-out, so it must begin with a space, as in "
	 * outputtype='MULTI'"; the one-argument form passes "" and adds nothing.
	 */
	private static String adapter(String classname, String attributes) {
		return "<myesb:adapter id='map'><myesb:channel id='invoices'>"
				+ "<myesb:mapforce-service id='mapper' classname='" + classname + "' messagepart-in='ALL' messagepart-out='invoice'" + attributes + "/>"
				+ "</myesb:channel></myesb:adapter>";
	}

	@Test
	public void mapsTwoDocumentsIntoOne() throws Exception {
		ConfigurableApplicationContext ctx = OutsideAdapterFile.load(folder.getRoot(), adapter(OrderInvoiceMapping.class.getName()));
		try {
			// msgprt0 holds orders and msgprt1 holds customers; the expected invoices only come
			// out if they reach run's first and second Input in that order.
			ConnectMessage cm = ConnectMessageUtils.addStringToConnectMessage("msgprt0", "<orders><order id='1' customer='c1'/><order id='2' customer='c2'/></orders>");
			// Customers are listed c2 before c1, so the right names show the lookup goes by id,
			// not by position.
			ConnectMessageUtils.addStringToConnectMessage(cm, "msgprt1", "<customers><customer id='c2' name='Bo'/><customer id='c1' name='Ann'/></customers>");
			ConnectMessage out = OutsideAdapterFile.run(ctx, "map.invoices", cm);
			String invoice = out.getPartById("invoice").getStringContent();
			// Invoices follow the order sequence: order 1 gets customer c1's name, then order 2
			// gets c2's.
			assertTrue(invoice, invoice.contains("<invoices><invoice name=\"Ann\" order=\"1\"/><invoice name=\"Bo\" order=\"2\"/></invoices>"));
		} finally {
			ctx.close();
		}
	}

	/** MULTI: one part per declared output, of the output's kind. */
	@Test
	public void multiOutputsGiveTextAndDocumentParts() throws Exception {
		ConfigurableApplicationContext ctx = OutsideAdapterFile.load(folder.getRoot(), adapter(TextAndDocument.class.getName(), " outputtype='MULTI'"));
		try {
			ConnectMessage out = OutsideAdapterFile.run(ctx, "map.invoices", ConnectMessageUtils.addStringToConnectMessage("msgprt0", "<orders/>"));
			assertEquals(ConnectMessagePartContentType.TEXT, out.getPartById("msgprt0").getType());
			// endsWith, rather than equals, leaves room for text the string output writes before
			// the element.
			assertTrue(out.getPartById("msgprt0").getStringContent().endsWith("<orders/>"));
			assertEquals(ConnectMessagePartContentType.DOCUMENT, out.getPartById("msgprt1").getType());
		} finally {
			ctx.close();
		}
	}

	/**
	 * With one Input and two outputs, MULTI yields msgprt0 of type TEXT from the StringOutput and
	 * msgprt1 of type DOCUMENT from the DocumentOutput, both carrying the same input document.
	 */
	public static class TextAndDocument {
		public void run(Input in, StringOutput text, DocumentOutput document) throws Exception {
			text.write(in.getDocument());
			document.write(in.getDocument());
		}
	}

	@Test
	public void missingMappingClassStopsTheAdapter() throws Exception {
		try {
			// close is reached only if loading wrongly succeeds, and fail follows it; the expected
			// path goes straight to the catch.
			OutsideAdapterFile.load(folder.getRoot(), adapter("com.example.NoSuchMapping")).close();
			fail("adapter loaded without its mapping class");
		} catch (Exception e) {
			// The class lookup error is nested inside context exceptions, so the root cause is
			// taken; its message is exactly the unknown class name.
			Throwable cause = NestedExceptionUtils.getRootCause(e);
			assertTrue(String.valueOf(cause), cause instanceof ClassNotFoundException);
			assertEquals("com.example.NoSuchMapping", cause.getMessage());
		}
	}
}
