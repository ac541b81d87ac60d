package com.calranor.dance.JustDance.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.Deflater;

/**
 * Messages framed and compressed as MSVGameConnection does (strategy 1: MSVZlibCompressor,
 * 2: MSVZlibCompressor2) read back whole through MSVStreamReader.
 */
@RunWith(RobolectricTestRunner.class)
public class MSVStreamReaderTest
{
	/** A reader with the game connection's compressors. */
	private static MSVStreamReader newReader()
	{
		MSVStreamReader reader = new MSVStreamReader();
		MSVZlibCompressor compressor = new MSVZlibCompressor();
		reader.addCompressionCapabilities(compressor, compressor);
		MSVZlibCompressor2 compressor2 = new MSVZlibCompressor2();
		reader.addCompressionCapabilities(compressor2, compressor2);
		return reader;
	}

	private static int strategyOf(byte[] frame)
	{
		return Integer.parseInt(new String(frame, 0, 4), 36) >> 17;
	}

	@Test
	public void aMessageSplitAcrossPacketsReadsBackWhole() throws Exception
	{
		JSONObject hello = new JSONObject("{\"func\":\"hello\",\"text\":\"Ça danse — 踊る 💃\"}");
		byte[] frame = newReader().makeReadableMessage(hello);
		// Before any message came in, the highest strategy is used.
		assertEquals(2, strategyOf(frame));

		MSVStreamReader reader = newReader();
		for (int i = 0; i < frame.length - 1; i++)
		{
			reader.addDataToBuffer(new byte[] { frame[i] });
			assertNull(reader.getMessage());
		}
		reader.addDataToBuffer(new byte[] { frame[frame.length - 1] });
		assertEquals(hello.toString(), reader.getMessage().toString());
		assertNull(reader.getMessage());
	}

	@Test
	public void theReaderAnswersInTheStrategyOfTheLastMessage() throws Exception
	{
		// A strategy 1 frame as the server makes it: a zlib stream with zlib's filtered strategy.
		byte[] json = "{\"func\":\"ping\"}".getBytes("UTF-8");
		Deflater deflater = new Deflater();
		deflater.setStrategy(Deflater.FILTERED);
		deflater.setInput(json);
		deflater.finish();
		byte[] compressed = new byte[256];
		int length = 0;
		while (!deflater.finished())
			length += deflater.deflate(compressed, length, compressed.length - length);
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(String.format("%4s", Integer.toString((1 << 17) | length, 36)).replace(' ', '0').getBytes("UTF-8"));
		packet.write(compressed, 0, length);
		JSONObject pong = new JSONObject("{\"func\":\"pong\"}");
		byte[] second = newReader().makeReadableMessage(pong);
		// Two messages in one packet, then the first half of a third.
		packet.write(second);
		packet.write(second, 0, 3);

		MSVStreamReader reader = newReader();
		reader.addDataToBuffer(packet.toByteArray());
		assertEquals("ping", reader.getMessage().getString("func"));
		assertEquals("pong", reader.getMessage().getString("func"));
		assertNull(reader.getMessage());
		reader.addDataToBuffer(Arrays.copyOfRange(second, 3, second.length));
		assertEquals("pong", reader.getMessage().getString("func"));

		// The last message came with strategy 2; after a strategy 1 message the answer is in 1.
		assertEquals(2, strategyOf(reader.makeReadableMessage(pong)));
		MSVStreamReader answering = newReader();
		answering.addDataToBuffer(Arrays.copyOfRange(packet.toByteArray(), 0, 4 + length));
		answering.getMessage();
		byte[] answer = answering.makeReadableMessage(pong);
		assertEquals(1, strategyOf(answer));
		MSVStreamReader back = newReader();
		back.addDataToBuffer(answer);
		assertEquals(pong.toString(), back.getMessage().toString());
	}
}
