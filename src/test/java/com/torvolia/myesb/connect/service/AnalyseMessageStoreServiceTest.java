package com.torvolia.myesb.connect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.OutsideAdapterFile;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;

public class AnalyseMessageStoreServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void tappedMessageIsStoredWithPartsAndProperties() throws Exception {
		File store = folder.newFolder("store");
		ConfigurableApplicationContext ctx = OutsideAdapterFile.load(folder.getRoot(), "<myesb:adapter id='shop'>"
				+ "<myesb:channel id='orders'><myesb:analyse-wiretap channel='shop.analyse.InboundServiceChannel' location='shop' process='order'/></myesb:channel>"
				+ "<myesb:channel id='analyse'><myesb:generic-service id='store' ref='analyseStore' messagepart-in='ALL'/></myesb:channel>"
				+ "</myesb:adapter>"
				+ "<bean id='analyseStore' class='com.torvolia.myesb.connect.service.AnalyseMessageStoreService'><property name='storeService'>"
				+ "<bean class='com.torvolia.myesb.ema.services.MessageStoreService'><property name='directory' value='" + store + "'/></bean>"
				+ "</property></bean>");
		try {
			ConnectMessage cm = ConnectMessageUtils.addStringToConnectMessage("msgprt0", "<order id='1'/>");
			cm.getPartById("msgprt0").addProperty("content-name", "order.xml");
			cm.addProperty("customer", "Ann");
			OutsideAdapterFile.run(ctx, "shop.orders", cm);
		} finally {
			ctx.close();
		}
		File[] stored = store.listFiles();
		assertEquals(1, stored.length);
		Properties p = new Properties();
		InputStream in = new FileInputStream(stored[0]);
		p.loadFromXML(in);
		in.close();
		assertEquals(stored[0].getName(), p.getProperty("messageID") + ".xml");
		assertNotNull(p.getProperty("messageCorrelationID"));
		assertEquals("shop", p.getProperty("messageLocation"));
		assertEquals("order", p.getProperty("messageProcess"));
		assertEquals("", p.getProperty("messageSender"));
		assertEquals("Ann", p.getProperty("property.customer"));
		assertEquals("msgprt0", p.getProperty("part.0.logicalID"));
		assertEquals("<order id='1'/>", p.getProperty("part.0.content"));
		assertEquals("order.xml", p.getProperty("part.0.property.content-name"));
	}
}
