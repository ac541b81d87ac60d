// Stand-in for the naga NIO library: the callbacks a socket reports to, all on the thread that
// runs NIOService.selectBlocking.
package naga;

public interface SocketObserver {

	void connectionOpened(NIOSocket nioSocket);

	/**
	 * The connection failed or the peer closed it. Not raised for a local close().
	 */
	void connectionBroken(NIOSocket nioSocket, Exception exception);

	/**
	 * Raw bytes as they arrived; no framing.
	 */
	void packetReceived(NIOSocket socket, byte[] packet);

	/**
	 * One write(byte[]) was sent completely. The tag is null for write(byte[]).
	 */
	void packetSent(NIOSocket socket, Object tag);
}
