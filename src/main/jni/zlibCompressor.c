/*
 * Native part of network/MSVZlibCompressor and MSVZlibCompressor2 (library "zlibCompressor").
 * Each message is one complete zlib stream (RFC 1950: deflate, 32 KB window, default level).
 * The strategy number of the message header is zlib's deflate strategy: 1 = Z_FILTERED,
 * 2 = Z_HUFFMAN_ONLY. Decompression inflates whatever zlib stream it is given. Text travels as
 * UTF-8. On any error an empty byte array is returned.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

static jbyteArray empty(JNIEnv *env)
{
	return (*env)->NewByteArray(env, 0);
}

static jbyteArray to_array(JNIEnv *env, const Bytef *data, uLong len)
{
	jbyteArray out = (*env)->NewByteArray(env, (jsize)len);
	if (out != NULL)
		(*env)->SetByteArrayRegion(env, out, 0, (jsize)len, (const jbyte *)data);
	return out;
}

/* The header and the linked library must agree on the major version. */
static void init_compressor(JNIEnv *env)
{
	if (zlibVersion()[0] != ZLIB_VERSION[0]) {
		jclass ex = (*env)->FindClass(env, "java/lang/IllegalStateException");
		if (ex != NULL)
			(*env)->ThrowNew(env, ex, "zlib library does not match its header");
	}
}

/* message.getBytes("UTF-8"): real UTF-8, not the modified UTF-8 of GetStringUTFChars. */
static jbyteArray utf8_bytes(JNIEnv *env, jstring message)
{
	jclass cls = (*env)->GetObjectClass(env, message);
	jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	jstring charset = (*env)->NewStringUTF(env, "UTF-8");
	jbyteArray bytes;
	if (getBytes == NULL || charset == NULL)
		return NULL;
	bytes = (*env)->CallObjectMethod(env, message, getBytes, charset);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	return bytes;
}

static jbyteArray compress_message(JNIEnv *env, jint strategy, jstring message)
{
	jbyteArray text, result;
	jsize len;
	jbyte *in;
	Bytef *out;
	uLong bound;
	z_stream zs;

	if (message == NULL || strategy < Z_DEFAULT_STRATEGY || strategy > Z_FIXED)
		return empty(env);
	text = utf8_bytes(env, message);
	if (text == NULL)
		return empty(env);
	len = (*env)->GetArrayLength(env, text);

	memset(&zs, 0, sizeof(zs));
	if (deflateInit2(&zs, Z_DEFAULT_COMPRESSION, Z_DEFLATED, 15, 8, strategy) != Z_OK)
		return empty(env);
	bound = deflateBound(&zs, (uLong)len);
	in = (*env)->GetByteArrayElements(env, text, NULL);
	out = malloc(bound);
	if (in == NULL || out == NULL) {
		if (in != NULL)
			(*env)->ReleaseByteArrayElements(env, text, in, JNI_ABORT);
		free(out);
		deflateEnd(&zs);
		return empty(env);
	}
	zs.next_in = (Bytef *)in;
	zs.avail_in = (uInt)len;
	zs.next_out = out;
	zs.avail_out = (uInt)bound;
	/* An output of deflateBound bytes always holds the whole stream in one call. */
	if (deflate(&zs, Z_FINISH) == Z_STREAM_END)
		result = to_array(env, out, zs.total_out);
	else
		result = empty(env);
	(*env)->ReleaseByteArrayElements(env, text, in, JNI_ABORT);
	free(out);
	deflateEnd(&zs);
	return result;
}

static jbyteArray decompress_message(JNIEnv *env, jbyteArray message, jint offset, jint length)
{
	jbyteArray result = NULL;
	Bytef *in, *out = NULL, *grown;
	uLong size;
	z_stream zs;
	int rc = Z_OK;

	if (message == NULL || offset < 0 || length <= 0
			|| offset > (*env)->GetArrayLength(env, message) - length)
		return empty(env);
	in = malloc((size_t)length);
	if (in == NULL)
		return empty(env);
	(*env)->GetByteArrayRegion(env, message, offset, length, (jbyte *)in);

	memset(&zs, 0, sizeof(zs));
	zs.next_in = in;
	zs.avail_in = (uInt)length;
	if (inflateInit2(&zs, 15) != Z_OK) {
		free(in);
		return empty(env);
	}
	size = (uLong)length * 4 + 256;
	while (rc == Z_OK) {
		grown = realloc(out, size);
		if (grown == NULL)
			break;
		out = grown;
		zs.next_out = out + zs.total_out;
		zs.avail_out = (uInt)(size - zs.total_out);
		rc = inflate(&zs, Z_NO_FLUSH);
		/* Out of room: grow and go on. Out of input before the end: the stream is cut short. */
		if (rc == Z_BUF_ERROR && zs.avail_out == 0)
			rc = Z_OK;
		if (rc == Z_OK && zs.avail_in == 0 && zs.avail_out != 0)
			break;
		size *= 2;
	}
	if (rc == Z_STREAM_END)
		result = to_array(env, out, zs.total_out);
	inflateEnd(&zs);
	free(in);
	free(out);
	return result != NULL ? result : empty(env);
}

JNIEXPORT void JNICALL Java_com_calranor_dance_JustDance_network_MSVZlibCompressor_initCompressor(JNIEnv *env, jobject self)
{
	init_compressor(env);
}

JNIEXPORT jbyteArray JNICALL Java_com_calranor_dance_JustDance_network_MSVZlibCompressor_compressMessage(JNIEnv *env, jobject self, jint strategy, jstring message)
{
	return compress_message(env, strategy, message);
}

JNIEXPORT jbyteArray JNICALL Java_com_calranor_dance_JustDance_network_MSVZlibCompressor_decompressMessage(JNIEnv *env, jobject self, jint strategy, jbyteArray message, jint offset, jint length)
{
	return decompress_message(env, message, offset, length);
}

JNIEXPORT void JNICALL Java_com_calranor_dance_JustDance_network_MSVZlibCompressor2_initCompressor(JNIEnv *env, jobject self)
{
	init_compressor(env);
}

JNIEXPORT jbyteArray JNICALL Java_com_calranor_dance_JustDance_network_MSVZlibCompressor2_compressMessage(JNIEnv *env, jobject self, jint strategy, jstring message)
{
	return compress_message(env, strategy, message);
}

JNIEXPORT jbyteArray JNICALL Java_com_calranor_dance_JustDance_network_MSVZlibCompressor2_decompressMessage(JNIEnv *env, jobject self, jint strategy, jbyteArray message, jint offset, jint length)
{
	return decompress_message(env, message, offset, length);
}
