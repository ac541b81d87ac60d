// Stand-in for the naga NIO library: one non-blocking TCP connection owned by an NIOService.
// write() may be called from any thread; the bytes go out on the selecting thread.
package naga;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;

public class NIOSocket {

	private final NIOService service;
	private final SocketChannel channel;
	private final ArrayDeque<ByteBuffer> writeQueue = new ArrayDeque<ByteBuffer>();
	private final ByteBuffer readBuffer = ByteBuffer.allocate(8192);
	private SelectionKey key;
	private volatile SocketObserver observer;
	private volatile boolean closed = false;
	private boolean connected = false;
	private boolean openedReported = false;
	private Exception failure;

	NIOSocket(NIOService service, SocketChannel channel) {
		this.service = service;
		this.channel = channel;
	}

	/**
	 * Queues the bytes; false once the socket is closed.
	 */
	public boolean write(byte[] packet) {
		if (closed) {
			return false;
		}
		synchronized (writeQueue) {
			writeQueue.add(ByteBuffer.wrap(packet.clone()));
		}
		service.wakeup();
		return true;
	}

	public boolean isOpen() {
		return !closed && channel.isOpen();
	}

	/**
	 * Local close: drops queued bytes and reports nothing to the observer.
	 */
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		try {
			channel.close();
		} catch (IOException e) {
			// already gone
		}
		service.wakeup();
	}

	/**
	 * The underlying socket; options may be set before the connection completes.
	 */
	public Socket socket() {
		return channel.socket();
	}

	public void listen(SocketObserver socketObserver) {
		observer = socketObserver;
		service.wakeup();
	}

	// ---- called by NIOService on the selecting thread ----

	boolean isFinished() {
		return closed;
	}

	void setKey(SelectionKey selectionKey) {
		key = selectionKey;
	}

	void setConnected() {
		connected = true;
	}

	boolean isConnected() {
		return connected;
	}

	void setFailure(Exception e) {
		failure = e;
	}

	/**
	 * Reports an outcome that happened before an observer was set. True if one was reported.
	 */
	boolean deliverPending() {
		if (closed || observer == null) {
			return false;
		}
		if (failure != null) {
			fail(failure);
			return true;
		}
		if (connected && !openedReported) {
			openedReported = true;
			observer.connectionOpened(this);
			return true;
		}
		return false;
	}

	void handle(SelectionKey selectionKey) {
		try {
			if (closed || !selectionKey.isValid()) {
				return;
			}
			if (selectionKey.isConnectable()) {
				try {
					channel.finishConnect();
				} catch (IOException e) {
					fail(e);
					return;
				}
				connected = true;
				selectionKey.interestOps(SelectionKey.OP_READ);
				if (observer != null) {
					openedReported = true;
					observer.connectionOpened(this);
				}
				flushQueued();
				return;
			}
			if (selectionKey.isWritable()) {
				flushQueued();
			}
			if (!closed && selectionKey.isValid() && selectionKey.isReadable()) {
				read();
			}
		} catch (CancelledKeyException e) {
			// closed meanwhile by another thread
		}
	}

	/**
	 * Writes what the channel takes now and keeps OP_WRITE set while bytes remain.
	 */
	void flushQueued() {
		if (closed || !connected || key == null || !key.isValid()) {
			return;
		}
		boolean pending;
		try {
			while (true) {
				ByteBuffer buffer;
				synchronized (writeQueue) {
					buffer = writeQueue.peek();
				}
				if (buffer == null) {
					pending = false;
					break;
				}
				channel.write(buffer);
				if (buffer.hasRemaining()) {
					pending = true;
					break;
				}
				synchronized (writeQueue) {
					writeQueue.poll();
				}
				if (observer != null) {
					observer.packetSent(this, null);
				}
				if (closed) {
					return;
				}
			}
			int ops = SelectionKey.OP_READ | (pending ? SelectionKey.OP_WRITE : 0);
			if (key.interestOps() != ops) {
				key.interestOps(ops);
			}
		} catch (IOException e) {
			fail(e);
		} catch (CancelledKeyException e) {
			// closed meanwhile by another thread
		}
	}

	private void read() {
		try {
			while (!closed) {
				readBuffer.clear();
				int count = channel.read(readBuffer);
				if (count < 0) {
					fail(new EOFException("Connection closed by peer"));
					return;
				}
				if (count == 0) {
					return;
				}
				byte[] packet = new byte[count];
				readBuffer.flip();
				readBuffer.get(packet);
				if (observer != null) {
					observer.packetReceived(this, packet);
				}
			}
		} catch (IOException e) {
			fail(e);
		}
	}

	/**
	 * Closes the channel and reports the failure, or keeps it for deliverPending while no
	 * observer is set.
	 */
	private void fail(Exception e) {
		if (closed) {
			return;
		}
		try {
			channel.close();
		} catch (IOException ignored) {
			// already gone
		}
		if (observer == null) {
			failure = e;
			return;
		}
		failure = null;
		closed = true;
		observer.connectionBroken(this, e);
	}
}
