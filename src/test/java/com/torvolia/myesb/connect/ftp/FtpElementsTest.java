/*
 * Exercises the FTP adapter elements against one in-process FTP server, which has a plain and an
 * FTPS listener, and one SFTP server. Both servers share one temporary root and accept the same
 * user. Servers and a shared agent context start once per class, and each test starts its own
 * adapter XML in that agent through NetworkAdapters.start. Results are checked as files under
 * root, as values the Sink bean hands back, or as error texts from NetworkAdapters.nextError. The
 * agent is stopped before the servers, and every per-test context is closed in finally.
 */
package com.torvolia.myesb.connect.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.NetworkAdapters;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.subsystem.sftp.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessagingException;

/**
 * ftp-consumer, ftp-producer, ftp-outbound-service (ftptype ftp, ftps, sftp) and
 * ftp-command-gateway against an in-process FTP/FTPS server and SFTP server sharing one root.
 */
public class FtpElementsTest {

	/**
	 * A class rule keeps the folder alive across all tests; it holds the server root, the local
	 * download folders and the SSH host key.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File root;
	/**
	 * sftpPort is read back from the SSH server after it starts, while the two FTP ports come from
	 * NetworkAdapters.freePort.
	 */
	private static int ftpPort, ftpsPort, sftpPort;
	private static FtpServer ftpServer;
	private static SshServer sshServer;
	private static GenericApplicationContext agent;

	@BeforeClass
	public static void servers() throws Exception {
		// This folder is both the FTP user's home and the SFTP virtual root, so a path such as
		// root/ftp/out/order.txt is what clients see as /ftp/out/order.txt.
		root = tmp.newFolder("root");
		FtpServerFactory factory = new FtpServerFactory();
		ftpPort = NetworkAdapters.freePort();
		ListenerFactory plain = new ListenerFactory();
		plain.setServerAddress("127.0.0.1");
		plain.setPort(ftpPort);
		factory.addListener("default", plain.createListener());
		ftpsPort = NetworkAdapters.freePort();
		ListenerFactory secure = new ListenerFactory();
		secure.setServerAddress("127.0.0.1");
		secure.setPort(ftpsPort);
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(new File(NetworkAdapters.KEYSTORE));
		ssl.setKeystorePassword("changeit");
		secure.setSslConfiguration(ssl.createSslConfiguration());
		factory.addListener("ftps", secure.createListener());
		BaseUser user = new BaseUser();
		user.setName("tester");
		user.setPassword("secret");
		user.setHomeDirectory(root.getAbsolutePath());
		// WritePermission lets the user upload, delete and rename; producers, the consumer's
		// removal of fetched files and the mv command all need it.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		ftpServer = factory.createServer();
		ftpServer.start();

		sshServer = SshServer.setUpDefaultServer();
		sshServer.setHost("127.0.0.1");
		// Port 0 lets the operating system choose a free port, read with getPort once the server
		// is started.
		sshServer.setPort(0);
		sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp.getRoot(), "hostkey.ser").toPath()));
		// The same name and password as the FTP user, so one server() attribute string serves all
		// three ftptype values.
		sshServer.setPasswordAuthenticator((name, password, session) -> "tester".equals(name) && "secret".equals(password));
		sshServer.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshServer.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		sshServer.start();
		sftpPort = sshServer.getPort();
		// Created last, once both servers accept connections.
		agent = NetworkAdapters.agent();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		// Stops the agent first, so no adapter is still polling when the servers go away.
		NetworkAdapters.stop(agent);
		ftpServer.stop();
		sshServer.stop(true);
	}

	/**
	 * Shared connection attributes; for example server("ftp", 2121, "x") gives ftptype="ftp"
	 * host="localhost" port="2121" username="tester" password="x" mode="PASSIVE".
	 */
	private static String server(String type, int port, String password) {
		return "ftptype=\"" + type + "\" host=\"localhost\" port=\"" + port + "\" username=\"tester\" password=\"" + password + "\" mode=\"PASSIVE\"";
	}

	private static File remote(String path, String content) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		if (content != null) {
			Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	/**
	 * Checks up to 200 times at 100 ms, so it waits about 20 seconds before returning whether the
	 * file appeared.
	 */
	private static boolean await(File f) throws InterruptedException {
		for (int i = 0; i < 200 && !f.exists(); i++) {
			Thread.sleep(100);
		}
		return f.exists();
	}

	/** Fetched from in, copied mid-flow to copy and the login folder and written to out, for each protocol. */
	@Test
	public void consumerOutboundServiceAndProducerForFtpFtpsAndSftp() throws Exception {
		// Each row pairs the ftptype value with its port as text; the port is parsed back into an
		// int for server().
		String[][] types = { { "ftp", "" + ftpPort }, { "ftps", "" + ftpsPort }, { "sftp", "" + sftpPort } };
		for (String[] type : types) {
			String t = type[0];
			String srv = server(t, Integer.parseInt(type[1]), "secret");
			// The content names the protocol, so the final check tells one iteration's output from
			// another's.
			File in = remote(t + "/in/order.txt", "order " + t);
			remote(t + "/copy/x", null).getParentFile().mkdirs();
			remote(t + "/out/x", null).getParentFile().mkdirs();
			// A distinct adapter id per protocol keeps bean names apart in the shared agent. The
			// cron fires every second. The file goes through copy, then through home, which has no
			// remote-directory, and finally through the producer into out.
			GenericApplicationContext ctx = NetworkAdapters.start(agent, "<myesb:adapter id=\"" + t + "Adapter\"><myesb:channel id=\"files\">"
					+ "<myesb:consumer><myesb:ftp-consumer id=\"in\" " + srv + " remote-directory=\"/" + t + "/in\" local-directory=\""
					+ new File(tmp.getRoot(), t + "-local") + "\" cron-expression=\"*/1 * * * * *\"/></myesb:consumer>"
					+ "<myesb:ftp-outbound-service id=\"copy\" " + srv + " remote-directory=\"/" + t + "/copy\" filename-from-header=\"file_name\"/>"
					+ "<myesb:ftp-outbound-service id=\"home\" " + srv + " filename-from-header=\"file_name\"/>"
					+ "<myesb:producer><myesb:ftp-producer id=\"out\" " + srv + " remote-directory=\"/" + t + "/out\" filename-from-header=\"file_name\"/></myesb:producer>"
					+ "</myesb:channel></myesb:adapter>", NetworkAdapters.settings());
			try {
				File out = new File(root, t + "/out/order.txt");
				// The producer's file is the last step of the flow, so once it exists the copies
				// must exist too.
				assertTrue(t, await(out));
				assertEquals("order " + t, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
				assertTrue(t, new File(root, t + "/copy/order.txt").exists());
				// delete() both asserts the file in the login folder and removes it, so the next
				// protocol's iteration cannot pass on a leftover.
				assertTrue("without remote-directory: the login folder", new File(root, "order.txt").delete());
				// The consumer is expected to remove the remote source once fetched.
				assertFalse(t, in.exists());
			} finally {
				ctx.close();
			}
		}
	}

	/** ls, mget (pattern or regex in the folder of a header) then mv by command, results in the named message parts. */
	@Test
	public void commandGatewayListsAndMoves() throws Exception {
		remote("cmd/b.txt", "b");
		remote("done/x", null).getParentFile().mkdirs();
		// The first 14 characters are ftptype="ftp" plus the following space, so the gateways get
		// the connection attributes without ftptype.
		String srv = server("ftp", ftpPort, "secret").substring(14);
		// Order in the channel: ls lists /cmd into part listing, the enricher sets header dir, two
		// mget gateways fetch from that header's folder by pattern and by regex, and mv moves
		// b.txt to /done; four producers pass one part each to the sink.
		GenericApplicationContext ctx = NetworkAdapters.start(agent, "<myesb:adapter id=\"cmdAdapter\"><myesb:channel id=\"cmd\">"
				+ "<myesb:consumer><myesb:generic-consumer id=\"go\" ref=\"source\" fixed-delay=\"200\"/></myesb:consumer>"
				+ "<myesb:ftp-command-gateway id=\"ls\" " + srv + " command=\"ls\" command-options=\"-1\" remote-directory=\"/cmd\" messagepart-out=\"listing\"/>"
				+ "<myesb:header-enricher id=\"hdr\"><myesb:header key=\"dir\" value=\"/cmd\"/></myesb:header-enricher>"
				+ "<myesb:ftp-command-gateway id=\"pattern\" " + srv + " command=\"mget\" local-directory=\"" + new File(tmp.getRoot(), "pattern") + "\" remote-directory-from-header=\"dir\" remote-filename-pattern=\"*.txt\" messagepart-out=\"pattern\"/>"
				+ "<myesb:ftp-command-gateway id=\"regex\" " + srv + " command=\"mget\" local-directory=\"" + new File(tmp.getRoot(), "regex") + "\" remote-directory-from-header=\"dir\" remote-filename-regex=\"b.*\" messagepart-out=\"regex\"/>"
				+ "<myesb:ftp-command-gateway id=\"mv\" " + srv + " command=\"mv\" remote-directory=\"/cmd\" remote-filename=\"b.txt\" move-target-directory=\"/done\" messagepart-out=\"moved\"/>"
				+ "<myesb:producer><myesb:generic-producer id=\"out\" ref=\"sink\" messagepart=\"listing\"/>"
				+ "<myesb:generic-producer id=\"out2\" ref=\"sink\" messagepart=\"moved\"/>"
				+ "<myesb:generic-producer id=\"out3\" ref=\"sink\" messagepart=\"pattern\"/>"
				+ "<myesb:generic-producer id=\"out4\" ref=\"sink\" messagepart=\"regex\"/></myesb:producer>"
				+ "</myesb:channel></myesb:adapter>"
				+ "<bean id=\"source\" class=\"com.torvolia.myesb.connect.NetworkAdapters$Source\"><constructor-arg value=\"go\"/></bean>"
				+ "<bean id=\"sink\" class=\"com.torvolia.myesb.connect.NetworkAdapters$Sink\"/>", NetworkAdapters.settings());
		try {
			NetworkAdapters.Sink sink = ctx.getBean("sink", NetworkAdapters.Sink.class);
			// The first wait is long enough to cover adapter startup; the later ones only wait for
			// values already under way.
			assertEquals(Arrays.asList("b.txt"), sink.next(10000));
			// The mv result arrives as Boolean.TRUE, second in the expected order: listing, moved,
			// pattern, regex.
			assertEquals(Boolean.TRUE, sink.next(1000));
			// the directory from header dir, the pattern or regex from the attribute
			assertEquals(Arrays.asList(new File(tmp.getRoot(), "pattern/b.txt")), sink.next(1000));
			assertEquals(Arrays.asList(new File(tmp.getRoot(), "regex/b.txt")), sink.next(1000));
			// mv runs after both mget steps, so they still find b.txt in /cmd and only then does
			// it leave.
			assertTrue(new File(root, "done/b.txt").exists());
			assertFalse(new File(root, "cmd/b.txt").exists());
		} finally {
			ctx.close();
		}
	}

	/** The ftp_password of one message is for that message only. */
	@Test
	public void producerOverrideHoldsForItsMessageOnly() throws Exception {
		remote("over/x", null).getParentFile().mkdirs();
		GenericApplicationContext ctx = NetworkAdapters.start(agent, "<myesb:adapter id=\"overAdapter\"><myesb:channel id=\"over\">"
				+ "<myesb:producer><myesb:ftp-producer id=\"out\" " + server("ftp", ftpPort, "secret") + " remote-directory=\"/over\" filename-from-header=\"file_name\"/></myesb:producer>"
				+ "</myesb:channel></myesb:adapter>", NetworkAdapters.settings());
		try {
			// "wrong" goes first, so if its password override outlived the message, the "right"
			// send would fail too.
			for (String name : new String[] { "wrong", "right" }) {
				ConnectMessage cm = ConnectMessageUtils.addStringToConnectMessage("msgprt0", name);
				cm.addProperty("file_name", name + ".txt");
				if (name.equals("wrong")) {
					cm.addProperty("ftp_password", "wrong");
				}
				try {
					// The send is synchronous, so a failed upload surfaces here as a
					// MessagingException.
					ctx.getBean("overAdapter.over.OutboundServiceChannel", MessageChannel.class).send(MessageBuilder.withPayload(cm).build());
				} catch (MessagingException e) {
					// Only the message with the wrong password may throw.
					assertTrue(e.toString(), name.equals("wrong"));
				}
			}
			assertTrue(await(new File(root, "over/right.txt")));
			assertFalse(new File(root, "over/wrong.txt").exists());
		} finally {
			ctx.close();
		}
	}

	/** Wrong password, unreachable port and missing remote folder each end as the component's error. */
	@Test
	public void failuresReachTheErrorChannel() throws Exception {
		// The remote file exists, so the login is the only thing that can fail.
		remote("bad/in/c.txt", "c");
		// A free port that nothing listens on yields "Connection refused".
		int closed = NetworkAdapters.freePort();
		GenericApplicationContext ctx = NetworkAdapters.start(agent, "<myesb:adapter id=\"badAdapter\">"
				+ "<myesb:channel id=\"password\"><myesb:consumer><myesb:ftp-consumer id=\"in\" " + server("ftp", ftpPort, "wrong")
				+ " remote-directory=\"/bad/in\" local-directory=\"" + new File(tmp.getRoot(), "bad-local") + "\" cron-expression=\"*/1 * * * * *\"/></myesb:consumer>"
				+ "<myesb:producer/></myesb:channel>"
				+ "</myesb:adapter>", NetworkAdapters.settings());
		try {
			// Waits up to 5 seconds for the text of the next error.
			String error = NetworkAdapters.nextError(ctx, 5000);
			assertTrue(error, error.contains("Login failed"));
		} finally {
			ctx.close();
		}
		// Two adapters in one context: an SFTP outbound service aimed at the closed port, and an
		// FTP producer aimed at a folder that does not exist, each fed by its own Source bean.
		ctx = NetworkAdapters.start(agent, "<myesb:adapter id=\"portAdapter\"><myesb:channel id=\"port\">"
				+ "<myesb:consumer><myesb:generic-consumer id=\"go\" ref=\"source\" fixed-delay=\"200\"/></myesb:consumer>"
				+ "<myesb:ftp-outbound-service id=\"copy\" " + server("sftp", closed, "secret") + " remote-directory=\"/\"/>"
				+ "</myesb:channel></myesb:adapter>"
				+ "<myesb:adapter id=\"dirAdapter\"><myesb:channel id=\"dir\">"
				+ "<myesb:consumer><myesb:generic-consumer id=\"go\" ref=\"source2\" fixed-delay=\"200\"/></myesb:consumer>"
				+ "<myesb:producer><myesb:ftp-producer id=\"out\" " + server("ftp", ftpPort, "secret") + " remote-directory=\"/missing\"/></myesb:producer>"
				+ "</myesb:channel></myesb:adapter>"
				+ "<bean id=\"source\" class=\"com.torvolia.myesb.connect.NetworkAdapters$Source\"><constructor-arg value=\"x\"/></bean>"
				+ "<bean id=\"source2\" class=\"com.torvolia.myesb.connect.NetworkAdapters$Source\"><constructor-arg value=\"y\"/></bean>",
				NetworkAdapters.settings());
		try {
			// The two errors may come in either order, so both checks search their joined text.
			List<String> errors = Arrays.asList(NetworkAdapters.nextError(ctx, 5000), NetworkAdapters.nextError(ctx, 5000));
			assertTrue(errors.toString(), errors.toString().contains("Connection refused"));
			assertTrue(errors.toString(), errors.toString().contains("/missing"));
		} finally {
			ctx.close();
		}
	}
}
