// Stand-in for the computer-side streaming server, a host program that this project does not
// rebuild. It listens on UDP at 127.0.0.1, prints each client's first datagram, answers it, then
// sends that client a 440 Hz tone as 16-bit little-endian stereo PCM at 44.1 kHz, 10 ms a datagram,
// paced in real time. After the given seconds (by default: until the client's empty datagram) it
// sends an empty datagram. A new client's first datagram replaces the current client.
// Run: java stubs/server/StreamServer.java [port] [seconds]

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class StreamServer
{
	static final int FRAMES = 441;	// 10 ms at 44.1 kHz

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 59010;
		// 0 means no time limit.
		long seconds = args.length > 1 ? Long.parseLong(args[1]) : 0;
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		System.out.println("Listening on 127.0.0.1:" + port);

		byte[] in = new byte[2048];
		// Four bytes a frame, two 16-bit channels: 441 frames make 1764 bytes.
		byte[] pcm = new byte[FRAMES * 4];
		SocketAddress client = null;
		long started = 0, next = 0, frame = 0;
		while(true)
		{
			long now = System.currentTimeMillis();
			// A timeout of 0 would block forever, so at least 1 ms; while idle it polls every 100
			// ms.
			socket.setSoTimeout(client == null ? 100 : (int)Math.max(1, next - now));
			try
			{
				DatagramPacket packet = new DatagramPacket(in, in.length);
				socket.receive(packet);
				if(packet.getLength() == 0)
				{
					// The client ended its session.
					if(packet.getSocketAddress().equals(client)) client = null;
				}
				else if(!packet.getSocketAddress().equals(client))
				{
					client = packet.getSocketAddress();
					System.out.println("Client " + client + ": " + new String(in, 0, packet.getLength(), StandardCharsets.UTF_8));
					byte[] reply = "ok".getBytes(StandardCharsets.UTF_8);
					socket.send(new DatagramPacket(reply, reply.length, client));
					// Pacing and phase restart for each new client.
					started = next = System.currentTimeMillis();
					frame = 0;
				}
			}
			catch(SocketTimeoutException e) { }

			if(client == null) continue;
			now = System.currentTimeMillis();
			if(seconds > 0 && now - started >= seconds * 1000)
			{
				// Time is up: the empty datagram ends the session.
				socket.send(new DatagramPacket(new byte[0], 0, client));
				System.out.println("Session ended: " + client);
				client = null;
				continue;
			}
			// When late, sends every overdue datagram at once so the average stays 100 a second.
			for(; next <= now; next += 10)
			{
				for(int i = 0; i < FRAMES; ++i, ++frame)
				{
					// frame keeps counting across datagrams, so the wave has no jump between them.
					short sample = (short)(8000 * Math.sin(2 * Math.PI * 440 * frame / 44100.0));
					// Low byte first; both channels get the same sample.
					pcm[i * 4] = pcm[i * 4 + 2] = (byte)sample;
					pcm[i * 4 + 1] = pcm[i * 4 + 3] = (byte)(sample >> 8);
				}
				socket.send(new DatagramPacket(pcm, pcm.length, client));
			}
		}
	}
}
