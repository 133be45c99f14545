/*
 * The native memory of Fresco's image pipeline (NativeMemoryChunk), as the host gives it: the library's
 * libmemchunk.so is built for Android devices and does not load on this host, so each chunk is a byte array
 * here, at an address of its own (the chunk's number in the high bits, the offset in the low ones).
 * Registered for every test in robolectric.properties, which also has Robolectric instrument the package.
 */
package start;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.facebook.imagepipeline.memory.NativeMemoryChunk", isInAndroidSdk = false)
public class ShadowNativeMemoryChunk {

	private static final Map<Long, byte[]> sChunks = new ConcurrentHashMap<Long, byte[]>();
	private static final AtomicLong sLastChunk = new AtomicLong();

	/** The library loads its native code here; the host has it in this class. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static long nativeAllocate(int aSize) {
		long address = sLastChunk.incrementAndGet() << 32;
		sChunks.put(address, new byte[aSize]);
		return address;
	}

	@Implementation
	protected static void nativeFree(long aAddress) {
		sChunks.remove(aAddress);
	}

	@Implementation
	protected static void nativeCopyToByteArray(long aAddress, byte[] aTo, int aOffset, int aCount) {
		System.arraycopy(chunk(aAddress), (int) aAddress, aTo, aOffset, aCount);
	}

	@Implementation
	protected static void nativeCopyFromByteArray(long aAddress, byte[] aFrom, int aOffset, int aCount) {
		System.arraycopy(aFrom, aOffset, chunk(aAddress), (int) aAddress, aCount);
	}

	@Implementation
	protected static void nativeMemcpy(long aTo, long aFrom, int aCount) {
		System.arraycopy(chunk(aFrom), (int) aFrom, chunk(aTo), (int) aTo, aCount);
	}

	@Implementation
	protected static byte nativeReadByte(long aAddress) {
		return chunk(aAddress)[(int) aAddress];
	}

	private static byte[] chunk(long aAddress) {
		return sChunks.get(aAddress & 0xffffffff00000000L);
	}
}
