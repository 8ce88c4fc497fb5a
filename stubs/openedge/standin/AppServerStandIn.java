/*
 * STAND-IN for an OpenEdge AppServer (a host program that can't be had here) and for the
 * open client call that reaches it. It is the one seam the dynamic open client
 * (com.torvolia.myesb.eaf.progress.dynamicopenclient.AppServerClient) goes through.
 *
 * Run it on this machine:  java -cp <classes> openedge.standin.AppServerStandIn <port> <user> <password>
 * It listens on 127.0.0.1 and serves these procedures by name, computing every OUTPUT and
 * INPUT_OUTPUT parameter from the INPUT and INPUT_OUTPUT values (joined with newlines):
 *   upper.p    the inputs in upper case
 *   reverse.p  the inputs reversed
 *   enqueue.p  appends the inputs to the server's queue; outputs the queue length
 *   dequeue.p  outputs the oldest queued text and removes it, or "" when the queue is empty
 * It refuses a wrong user or password and an unknown procedure.
 */
package openedge.standin;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;

public class AppServerStandIn implements AutoCloseable {

	public static final int INPUT = 1, OUTPUT = 2, INPUT_OUTPUT = 3;

	private final ServerSocket serverSocket;
	private final String user;
	private final String password;
	private final Deque<String> queue = new ArrayDeque<String>();

	/** Starts serving on 127.0.0.1:port (0 takes a free port). */
	public AppServerStandIn(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "appserver-standin-" + getPort());
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	public static void main(String[] args) throws Exception {
		AppServerStandIn server = new AppServerStandIn(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("AppServer stand-in on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

	/**
	 * Client side: runs a procedure on the AppServer the url names (host and port). values and
	 * modes are indexed by parameter position; the answer holds the OUTPUT and INPUT_OUTPUT values.
	 */
	public static Object[] runProc(String url, String user, String password, String appServerInfo,
			String service, int sessionModel, String procedure, Object[] values, int[] modes) throws IOException {
		URI uri = URI.create(url);
		if (uri.getHost() == null || uri.getPort() < 0) {
			throw new IOException("AppServer url needs a host and a port: " + url);
		}
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 5000);
			socket.setSoTimeout(30000);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(new Object[] { user, password, appServerInfo, service, sessionModel, procedure, values, modes });
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			Object answer = in.readObject();
			if (answer instanceof String) {
				throw new IOException((String) answer);
			}
			return (Object[]) answer;
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	private void serve() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				socket.setSoTimeout(30000);
				Object[] call = (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
				Object answer;
				if (!user.equals(call[0]) || !password.equals(call[1])) {
					answer = "Login refused for user " + call[0];
				} else {
					answer = run((String) call[5], (Object[]) call[6], (int[]) call[7]);
				}
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				out.writeObject(answer);
				out.flush();
			} catch (Exception e) {
				// a broken call or the closed socket: go on with the next, or end when closed
			}
		}
	}

	/** The answer: the parameter values after the call, or a String naming the refusal. */
	private synchronized Object run(String procedure, Object[] values, int[] modes) {
		StringBuilder input = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (modes[i] != OUTPUT && values[i] != null) {
				input.append(input.length() > 0 ? "\n" : "").append(values[i]);
			}
		}
		String text = input.toString();
		String result;
		if ("upper.p".equals(procedure)) {
			result = text.toUpperCase();
		} else if ("reverse.p".equals(procedure)) {
			result = new StringBuilder(text).reverse().toString();
		} else if ("enqueue.p".equals(procedure)) {
			queue.add(text);
			result = String.valueOf(queue.size());
		} else if ("dequeue.p".equals(procedure)) {
			result = queue.isEmpty() ? "" : queue.poll();
		} else {
			return "Procedure " + procedure + " not found on the AppServer";
		}
		Object[] answer = values.clone();
		for (int i = 0; i < answer.length; i++) {
			if (modes[i] != INPUT) {
				answer[i] = result;
			}
		}
		return answer;
	}
}
