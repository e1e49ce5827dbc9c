/*
 * Stand-in for the Windows program that hosts the Android image, on its side of the statistics link.
 * Run as: java stubs/KPPlayer.java PORT MESSAGE...
 * It listens on 127.0.0.1:PORT, accepts the app's connection, sends each MESSAGE framed as WinMsgThread
 * reads it (4-byte little-endian type, 4-byte little-endian size, then the text), prints each reply,
 * and ends when the app closes the link or 5 s pass with nothing.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class KPPlayer {
	public static void main(String[] args) throws Exception {
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
				Socket socket = server.accept()) {
			System.out.println("app connected");
			OutputStream out = socket.getOutputStream();
			for (int i = 1; i < args.length; i++) {
				byte[] text = args[i].getBytes(StandardCharsets.UTF_8);
				out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(text.length).array());
				out.write(text);
			}
			out.flush();
			socket.setSoTimeout(5000);
			InputStream in = socket.getInputStream();
			byte[] reply = new byte[256];
			int n;
			while ((n = in.read(reply)) > 0) {
				System.out.println("reply: " + new String(reply, 0, n, StandardCharsets.UTF_8));
			}
			System.out.println("the app closed the link");
		} catch (SocketTimeoutException e) {
			System.out.println("nothing more from the app");
		}
	}
}
