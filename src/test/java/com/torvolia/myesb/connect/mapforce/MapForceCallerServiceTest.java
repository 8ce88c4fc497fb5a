package com.torvolia.myesb.connect.mapforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.OutsideAdapterFile;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;

public class MapForceCallerServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String adapter(String classname) {
		return "<myesb:adapter id='map'><myesb:channel id='invoices'>"
				+ "<myesb:mapforce-service id='mapper' classname='" + classname + "' messagepart-in='ALL' messagepart-out='invoice'/>"
				+ "</myesb:channel></myesb:adapter>";
	}

	@Test
	public void mapsTwoDocumentsIntoOne() throws Exception {
		ConfigurableApplicationContext ctx = OutsideAdapterFile.load(folder.getRoot(), adapter(OrderInvoiceMapping.class.getName()));
		try {
			ConnectMessage cm = ConnectMessageUtils.addStringToConnectMessage("msgprt0", "<orders><order id='1' customer='c1'/><order id='2' customer='c2'/></orders>");
			ConnectMessageUtils.addStringToConnectMessage(cm, "msgprt1", "<customers><customer id='c2' name='Bo'/><customer id='c1' name='Ann'/></customers>");
			ConnectMessage out = OutsideAdapterFile.run(ctx, "map.invoices", cm);
			String invoice = out.getPartById("invoice").getStringContent();
			assertTrue(invoice, invoice.contains("<invoices><invoice name=\"Ann\" order=\"1\"/><invoice name=\"Bo\" order=\"2\"/></invoices>"));
		} finally {
			ctx.close();
		}
	}

	@Test
	public void missingMappingClassStopsTheAdapter() throws Exception {
		try {
			OutsideAdapterFile.load(folder.getRoot(), adapter("com.example.NoSuchMapping")).close();
			fail("adapter loaded without its mapping class");
		} catch (Exception e) {
			Throwable cause = NestedExceptionUtils.getRootCause(e);
			assertTrue(String.valueOf(cause), cause instanceof ClassNotFoundException);
			assertEquals("com.example.NoSuchMapping", cause.getMessage());
		}
	}
}
