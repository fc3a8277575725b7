/*
 * Encrypts and decrypts TLS record payloads in place, over byte arrays or ByteBuffers, for block
 * ciphers, stream ciphers and an authenticated path built on GCMParameterSpec. create either
 * returns a shared pass-through handler for the null cipher or builds one around an initialized
 * Cipher. For block ciphers, encrypt adds a random explicit IV (TLS 1.1 and later) and TLS padding
 * before the cipher runs, and decrypt checks and strips both. The GCM methods instead
 * re-initialize the cipher for every record with a 12-byte nonce and a 13-byte AAD. They share a
 * sequence counter that advances once per successful record, so each handler must see its records
 * in order. Diagnostic text comes from a static string table filled once at class load.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

final class CipherHandler {

    /**
     * The JCE cipher, null only in INSTANCE; every entry point tests for null and then passes data
     * through unchanged.
     */
    private final Cipher cipher;
    
    /**
     * Kept so the GCM methods can re-initialize the cipher for each record and so close can
     * release a P11Key.
     */
    private final SecretKey key;
    
    /**
     * Cipher block size in bytes, or 0 for INSTANCE and when getBlockSize reports 1; any nonzero
     * value turns on the explicit IV and padding steps.
     */
    private int blockSize;
    
    /**
     * Copied from the bulk cipher's blockCipher flag; only hasEnoughData and isBlockAligned read
     * it.
     */
    private final boolean blockAligned;
    
    /**
     * Source of the random explicit IVs for block ciphers and of the 8-byte explicit nonces for
     * GCM.
     */
    private SecureRandom random;
    
    /**
     * IV given to create, or a cached zero IV; on the GCM path its bytes are the fixed prefix of
     * every nonce, so it must be an IvParameterSpec of at most 4 bytes.
     */
    private AlgorithmParameterSpec paramSpec;
    
    /**
     * Created only for GCM at TLS 1.1 or later; its bytes start every AAD and it increments after
     * each record that is processed without error.
     */
    private SequenceNumber sequence;
    
    /**
     * Shared handler returned for NULL_CIPHER; with no cipher it returns lengths unchanged and
     * only moves buffer positions to the limit.
     */
    static final CipherHandler INSTANCE = new CipherHandler();
    
    /**
     * When null, every hex dump and provider message in this class is skipped.
     */
    private static final Debug debug = Debug.getInstance(fromXorChars(toXorChars("")));
    
    /**
     * GCM tag length in bytes; multiplied by 8 for GCMParameterSpec, which takes bits, and added
     * to or subtracted from record sizes.
     */
    static final int TAG_LENGTH = 16;
    
    /**
     * Zero IVs keyed by length, shared by all handlers and created on first use by zeroIv.
     */
    private static Hashtable<Integer, IvParameterSpec> ivCache;

    /**
     * Chooses explicit IV handling, the padding check and whether a sequence counter exists;
     * buildAad also copies its major and minor bytes.
     */
    private final ProtocolVersion version;

    /**
     * Builds INSTANCE only: no cipher and no key, version NONE, and blockSize left at its default
     * 0.
     */
    private CipherHandler() {
        blockAligned = false;
        key = null;

        cipher = null;
        version = ProtocolVersion.NONE;
    }

    /**
     * Any failure other than NoSuchAlgorithmException, including an ExceptionInInitializerError,
     * is rethrown as NoSuchAlgorithmException naming the bulk cipher, so callers handle a single
     * exception type.
     */
    private CipherHandler(ProtocolVersion protocolVersion, CipherSuite.BulkCipher bulkCipher, SecretKey secretKey, IvParameterSpec ivParameterSpec, SecureRandom random, boolean encrypt) throws NoSuchAlgorithmException {
        int mode;
        try {
            version = protocolVersion;
            cipher = JsseJce.getCipher(bulkCipher.transformation);
            key = secretKey;
            if (encrypt) {
                mode = Cipher.ENCRYPT_MODE;
            } else {
                mode = Cipher.DECRYPT_MODE;
            }
            blockAligned = bulkCipher.blockCipher;
            if (random == null) {
                random = JsseJce.getSecureRandom();
            }
            this.random = random;
            // Decrypting at TLS 1.1 or later with no IV given gets a zero IV of ivSize; decrypt
            // drops the first decrypted block in that case anyway.
            if (ivParameterSpec == null && bulkCipher.ivSize != 0 && mode == Cipher.DECRYPT_MODE && protocolVersion.value >= ProtocolVersion.TLS11.value) {
                ivParameterSpec = zeroIv(bulkCipher.ivSize);
            }
            paramSpec = ivParameterSpec;
            if (!isGcm(cipher)) {
                cipher.init(mode, secretKey, ivParameterSpec, random);
                if ((debug != null) && (Debug.isOn(string(13)))) {
                    System.out.println(string(10) + bulkCipher.transformation + string(11) + cipher.getProvider());
                }
            } else {
                // Every GCM record method re-initializes the cipher with its own nonce and AAD, so
                // this empty nonce and placeholder AAD are never used for record data; this init
                // lets getBlockSize be read below.
                byte[] nonce = {};
                byte[] dummyAad = new byte[] {0x01, 0x01, 0x01, 0x01, 0x01, 0x01};
                AlgorithmParameterSpec paramSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
                cipher.init(mode, secretKey, paramSpec);
                cipher.updateAAD(dummyAad, 0, dummyAad.length);
            }
            blockSize = cipher.getBlockSize();
            // A block size of 1 is stored as 0, so encrypt and decrypt skip the IV and padding
            // steps for this cipher.
            if (blockSize == 1) {
                blockSize = 0;
            }
            // Only GCM at TLS 1.1 or later gets a counter; the GCM methods read this.sequence
            // without a null check.
            if ((version.value >= ProtocolVersion.TLS11.value) && isGcm(cipher)) {
                this.sequence = new SequenceNumber();
            }
        } catch(NoSuchAlgorithmException e) {
            throw e;
        } catch(Exception e) {
            throw new NoSuchAlgorithmException(string(17) + bulkCipher, e);
        } catch(ExceptionInInitializerError e) {
            throw new NoSuchAlgorithmException(string(17) + bulkCipher, e);
        }
    }
    
    /**
     * The allowed check runs first, so even NULL_CIPHER is rejected when not allowed; otherwise
     * NULL_CIPHER always gets INSTANCE and every other bulk cipher gets a new handler.
     */
    static CipherHandler create(ProtocolVersion protocolVersion, CipherSuite.BulkCipher bulkCipher, SecretKey secretKey, IvParameterSpec ivParameterSpec, SecureRandom rand, boolean encrypt) throws NoSuchAlgorithmException {
        if (!bulkCipher.allowed) {
            throw new NoSuchAlgorithmException(string(0) + bulkCipher);
        }
        if (bulkCipher == CipherSuite.NULL_CIPHER) {
            return INSTANCE;
        }
        return new CipherHandler(protocolVersion, bulkCipher, secretKey, ivParameterSpec, rand, encrypt);
    }

    /**
     * Returns a zero IV of the given size, reusing the cached one; for example two calls with 16
     * both get the same spec holding 16 zero bytes.
     */
    private static IvParameterSpec zeroIv(int size) {
        if (ivCache == null) {
            ivCache = new Hashtable<>(5);
        }
        IvParameterSpec ivSpec = ivCache.get(size);
        if (ivSpec == null) {
            byte zeroByteIv[] = new byte[size];
            ivSpec = new IvParameterSpec(zeroByteIv);
            ivCache.put(size, ivSpec);
        }
        return ivSpec;
    }

    /**
     * Encrypts length bytes at offset in place and returns the record's new length; for block
     * ciphers the array must have room past the data for the IV and padding. With blockSize 16 at
     * TLS 1.1 and length 37, the IV makes it 53, padding makes it 64, and 64 is returned.
     */
    int encrypt(byte data[], int offset, int length, byte contentType) {
        if (cipher == null) {
            return length;
        }
        if (isGcm(cipher)) {
            return encryptGcm(data, offset, length, contentType);
        }
        try {
            if (blockSize != 0) {
                if (version.value >= ProtocolVersion.TLS11.value) {
                    byte ivBytes[] = new byte[blockSize];
                    random.nextBytes(ivBytes);
                    // Shifts the plaintext right by one block to make room for the IV at offset;
                    // System.arraycopy copies overlapping ranges within one array correctly.
                    System.arraycopy(data, offset, data, offset + ivBytes.length, length);
                    System.arraycopy(ivBytes, 0, data, offset, ivBytes.length);
                    length += ivBytes.length;
                }
                length = padBlock(data, offset, length, blockSize);
            }
            if (debug != null && Debug.isOn(string(4))) {
                HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                System.out.println(string(28) + length);
                //Dump subset of array
                dumpHexRange(hexDumpEncoder, data, offset, length);
            }
            // Runs in place over the same range; a count different from length means the provider
            // held data back, which the record layer treats as an error.
            int encryptedByteCount = cipher.update(data, offset, length, data, offset);
            if (encryptedByteCount != length) {
                throw new RuntimeException(string(5) + cipher.getProvider().getName());
            }
            return encryptedByteCount;
        } catch (ShortBufferException shortbufferexception) {
            throw new ArrayIndexOutOfBoundsException(shortbufferexception.toString());
        }
    }

    /**
     * ByteBuffer form of encrypt over position to limit; the limit grows by the IV and padding, so
     * capacity must allow that, and on return the position sits at the end of the ciphertext.
     */
    int encryptBuffer(ByteBuffer buf, Byte contentType) {
        int dataLen = buf.remaining();
        if (cipher == null) {
            buf.position(buf.limit());
            return dataLen;
        }
        if (isGcm(cipher)) {
            return encryptGcmBuffer(buf, contentType.byteValue());
        }
        try {
            int startPos = buf.position();
            if (this.blockSize != 0) {
                if (version.value >= ProtocolVersion.TLS11.value) {
                    byte ivBytes[] = new byte[blockSize];
                    random.nextBytes(ivBytes);
                    byte buffered[] = null;
                    int limit = buf.limit();
                    // For an array-backed buffer the shift is done directly in the backing array,
                    // which needs arrayOffset; otherwise the data is copied out and put back one
                    // block later.
                    if (buf.hasArray()) { 
                    	int outerOffset = buf.arrayOffset();
                	//grab backing array and offset (within the array)
                    	byte inbuf[] = buf.array();
                        System.arraycopy(inbuf, startPos + outerOffset, inbuf, startPos + outerOffset + ivBytes.length, limit - startPos);
                        buf.limit(limit + ivBytes.length);
                    } else {
                    	buffered = new byte[limit - startPos];
                    	buf.get(buffered, 0, limit - startPos);
                    	buf.position(startPos + ivBytes.length);
                    	buf.limit(limit + ivBytes.length);
                    	buf.put(buffered);
                    }
                    // Writes the IV at the start and rewinds, so padBuffer sees IV plus data as
                    // its remaining bytes.
                    buf.position(startPos);
                    buf.put(ivBytes);
                    buf.position(startPos);
                }
                dataLen = padBuffer(buf, blockSize);
                // padBuffer leaves position and limit at the padded end, so position is rewound
                // for the cipher to read the whole record.
                buf.position(startPos);
            }

            if (debug != null && Debug.isOn(string(4))) {
                HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                System.out.println(string(28) + dataLen);
                //Dump buffer from position
                dumpHexBuffer(hexDumpEncoder, buf);
                // Restores the position so the cipher reads from startPos whatever the dump did to
                // it.
                buf.position(startPos);
            }
            // The duplicate shares content and serves as the input view while buf receives the
            // output in place; both positions must end at the same place, or the output did not
            // line up with the input.
            ByteBuffer outBuf = buf.duplicate();
            final int encryptedByteCount = this.cipher.update(outBuf, buf);
            if (buf.position() != outBuf.position()) {
            	throw new  RuntimeException( string(33) );
            }

            if (encryptedByteCount != dataLen) {
                throw new RuntimeException(string(5) + cipher.getProvider().getName());
            }
            return encryptedByteCount;
		} catch (ShortBufferException shortbufferexception) {
			RuntimeException e = new RuntimeException(shortbufferexception.toString());
			e.initCause(shortbufferexception);
			throw e;
		}
    }
    
    /**
     * Encrypts the remaining bytes as one GCM record and rewrites the buffer from its position as
     * 8-byte explicit nonce, ciphertext and 16-byte tag. 100 plaintext bytes give 116 from the
     * cipher and 124 in all, so capacity must cover the position plus 124. Position and limit end
     * at the record end.
     */
    int encryptGcmBuffer(ByteBuffer byteBuffer, byte contentType) {
		final int bufStart = byteBuffer.position();
		//find how much data needs to be encrypted:
		final int origDataLen = byteBuffer.remaining();
		final int origDataEnd = byteBuffer.limit();
		//randomly pick explicit nonce
		byte[] explicitNonce = new byte[8];
		this.random.nextBytes(explicitNonce);
		// The AAD carries the plaintext length, which the receiver rebuilds from the record length
		// minus 24.
		byte[] aad = this.buildAad(this.sequence.toBytes(), contentType, origDataLen);
		byte[] nonce = this.buildNonce(((IvParameterSpec) this.paramSpec).getIV(), explicitNonce);
		byte[] inputData = new byte[origDataEnd - bufStart];
		// Absolute gets copy the plaintext without moving the buffer position.
		for (int i = 0; i < inputData.length; i++) {
			inputData[i] = byteBuffer.get(bufStart + i);
		}
        if ((CipherHandler.debug != null) && (Debug.isOn(string(4)))) {
            final HexDumpEncoder hex = new HexDumpEncoder();
            System.out.println(string(24));
            CipherHandler.dumpHex(hex, nonce);
            System.out.println(string(22));
            CipherHandler.dumpHex(hex, aad);
            System.out.println(string(21) + origDataLen);
            CipherHandler.dumpHex(hex, inputData);
        }
		byte[] outputData = new byte[(origDataEnd - bufStart) + TAG_LENGTH];
		final GCMParameterSpec paramSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
		try {
			// Re-initialized with this record's nonce each time; the key stays the same.
			this.cipher.init(Cipher.ENCRYPT_MODE, this.key, paramSpec);
			this.cipher.updateAAD(aad, 0, aad.length);
			this.cipher.doFinal(inputData, 0, inputData.length, outputData, 0);
            if ((CipherHandler.debug != null) && (Debug.isOn(string(4)))) {
                final HexDumpEncoder hex = new HexDumpEncoder();
                System.out.println(string(23));
                CipherHandler.dumpHex(hex, outputData);
            }
		} catch(final Exception e) {
			throw new RuntimeException(string(25) + e.getMessage());
		}
		final int outputLength = outputData.length + explicitNonce.length;
		final byte[] output = new byte[outputLength];
		System.arraycopy(explicitNonce, 0, output, 0, explicitNonce.length);
		System.arraycopy(outputData, 0, output, explicitNonce.length, outputData.length);
		this.sequence.increment();
		//set up buffer for write:
		final int bufEnd = bufStart + outputLength;
		byteBuffer.limit(bufEnd);
		byteBuffer.position(bufStart);
		byteBuffer.put(output, 0, outputLength);
		byteBuffer.position(bufEnd);
		return outputLength;
	}

    /**
     * Decrypts in place and returns the plaintext length, which still includes the MAC; minPad is
     * the fewest bytes that must remain before the padding. For a 64-byte record with blockSize 16
     * whose last byte is 10, unpadBlock returns 53, and at TLS 1.1 the IV block is dropped, so 37
     * bytes move to offset.
     */
    int decrypt(byte data[], int offset, int length, int minPad, byte contentType) throws BadPaddingException {
        if (cipher == null) {
            return length;
        }
        if (isGcm(cipher)) {
            return decryptGcm(data, offset, length, contentType);
        }
        try {
            int decryptedByteCount = cipher.update(data, offset, length, data, offset);
            if (decryptedByteCount != length) {
                throw new RuntimeException(string(5) + cipher.getProvider().getName());
            }
            if (debug != null && Debug.isOn(string(4))) {
                HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                dumpHexRange(hexDumpEncoder, data, offset, decryptedByteCount);
            }
            if (blockSize != 0) {
                int dataLenWithoutHash = unpadBlock(data, offset, decryptedByteCount, minPad, blockSize, version);
                if (version.value >= ProtocolVersion.TLS11.value) {
                    // A result shorter than one block cannot contain the explicit IV, so it counts
                    // as bad padding.
                    if (dataLenWithoutHash < blockSize) {
                        throw new BadPaddingException(string(6));
                    }
                    // Moves the plaintext left over the decrypted IV block so it starts at offset.
                    System.arraycopy(data, offset + blockSize, data, offset, dataLenWithoutHash - blockSize);
                    dataLenWithoutHash -= blockSize;
                }
                decryptedByteCount = dataLenWithoutHash;
            }
            return decryptedByteCount;
        } catch (ShortBufferException shortbufferexception) {
            throw new ArrayIndexOutOfBoundsException(shortbufferexception.toString());
        }
    }

    /**
     * ByteBuffer form of decrypt; on return the plaintext runs from the original position to the
     * new limit, and the position is at that limit.
     */
    int decryptBuffer(ByteBuffer buf, int minPad, byte contentType) throws BadPaddingException {
        int dataLen = buf.remaining();
        if (cipher == null) {
            buf.position(buf.limit());
            return dataLen;
        }
        if (isGcm(cipher)) {
            return decryptGcmBuffer(buf, contentType);
        }
        try {
            final int startPos = buf.position();
            ByteBuffer outBuf = buf.duplicate();
            final int decryptedByteCount = cipher.update(outBuf, buf);
            if (decryptedByteCount != dataLen) {
                throw new RuntimeException(string(5) + cipher.getProvider().getName());
            }
            if (debug != null && Debug.isOn(string(4))) {
				try {
					HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
					System.out.println(string(27) + decryptedByteCount);
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Dumps through a duplicate so buf's position is not disturbed.
					hexDumpEncoder.encodeBuffer(buf.duplicate().position(startPos), baos);
					System.out.println( baos.toString(string(19)) );
                } catch(IOException e) {
                }
            }
            
            if (blockSize != 0) {
            	// update moved the position to the end, so it is rewound for unpadBuffer to read
            	// the whole record.
            	buf.position( startPos );
                dataLen = unpadBuffer(buf, minPad, blockSize, version);
                if (version.value >= ProtocolVersion.TLS11.value) {
                    if (dataLen < blockSize) {
                        throw new BadPaddingException(string(6));
                    }
                    //Strip IV/nonce by moving everything backwards
                    byte buffered[] = null;
                    int limit = buf.limit();
					if (buf.hasArray()) {
						int outerOffset = buf.arrayOffset();
	                	//grab backing array and offset (within the array)
                	    byte inbuf[] = buf.array();
	                    // Shifts the plaintext left over the IV block in the backing array; the
	                    // non-array branch does the same through a temporary copy.
	                    System.arraycopy(inbuf, startPos + outerOffset + blockSize, inbuf, startPos + outerOffset, limit - startPos - blockSize);
	                    buf.limit(limit - blockSize);
	                } else {
	                	buffered = new byte[limit - startPos - blockSize];
	                	buf.position(startPos + blockSize);
	                	buf.get(buffered);
	                	buf.position(startPos);
	                	buf.put(buffered);
	                	buf.limit(limit - blockSize);
	                }
					dataLen -= blockSize;
					buf.position(buf.limit());
                }
            }
            
            return dataLen;
        } catch (ShortBufferException shortbufferexception) {
        	RuntimeException e = new RuntimeException(shortbufferexception.toString() );
			e.initCause( shortbufferexception );
			throw e;
        }
    }

    /**
     * Pads to the next multiple of blockSize with at least one byte, each equal to the padding
     * length minus one. Length 53 with blockSize 16 gives 64: 11 bytes of value 10. Length 15
     * gives one byte of value 0, and length 16 gives 32 with 16 bytes of 15. Throws when the array
     * cannot hold the result.
     */
    private static int padBlock(byte data[], int offset, int length, int blockSize) {
        int totalLen = length + 1;
        if (totalLen % blockSize != 0) {
            totalLen += blockSize - 1;
            totalLen -= totalLen % blockSize;
        }
        byte paddingLen = (byte)(totalLen - length);
        if (data.length < totalLen + offset) {
            throw new IllegalArgumentException(string(7));
        }
        int pos = offset + length;
        for (int index = 0; index < paddingLen; index++) {
            data[pos++] = (byte)((paddingLen - 1));
        }
        return totalLen;
    }
    
    /**
     * Same padding on a buffer: the limit is raised first so the absolute puts fit, which throws
     * IllegalArgumentException when capacity is too small; position and limit end at the padded
     * end.
     */
    private static int padBuffer(ByteBuffer buf, int blockSize) {
		final int origDataLen = buf.remaining();
		final int bufStart = buf.position();
		int totalLen = origDataLen + 1;
		if ((totalLen % blockSize) != 0) {
			totalLen += (blockSize - 1);
			totalLen -= totalLen % blockSize;
		}
		byte paddingLen = (byte)(totalLen - origDataLen);
        buf.limit(totalLen + bufStart);
		int pos = bufStart + origDataLen;
		for (int index = 0; index < paddingLen; index++) {
			buf.put(pos++, (byte)((paddingLen - 1)));
		}
		buf.position(pos);
		buf.limit(pos);
		return totalLen;
	}

    /**
     * Returns mismatches and matches, in that order, over exactly 257 comparisons that cycle
     * through the range, so the work done does not depend on the range length. A 3-byte range
     * compares its first two bytes 86 times and the last 85 times. Ranges of up to 257 bytes are
     * fully visited, so zero mismatches means every byte equals target.
     */
    private static int[] countByte(byte data[], int offset, int length, byte target) {
        if (length <= 0) {
            throw new RuntimeException( string(30) );
        }
        int expected[] = {
            0, 0
        };
        //always compare 257 bytes, cycling over the range
        int x = 0;
        while (x <= 256) {
            for (int cmp = 0; cmp < length && x <= 256; cmp++, x++) {
                if (data[offset + cmp] != target) {
                    expected[0]++;
                } else {
                    expected[1]++;
                }
            }
        }

        return expected;
    }
    
    /**
     * Buffer form of countByte, also doing 257 comparisons; mark and reset restart from the first
     * remaining byte, and the position is left at the mark, so callers pass duplicates.
     */
    private static int[] countByteBuffer(ByteBuffer pay, byte target) {
		if(!pay.hasRemaining()) {
			throw new RuntimeException( string(20) );
		}
		int expected[] = new int[]{ 0, 0 };
		//remember the start so counting can begin again from it
		pay.mark();
		int x = 0;
		boolean timesUp = false;
		while ( !timesUp ) {
			boolean mismatch = false;
			//count through pay until 256+1 elements have been compared
			while ( !timesUp && pay.hasRemaining() ) {
				mismatch = pay.get() != target;
				if( !mismatch ) {
					expected[1]++;
				} else {
					expected[0]++;
				}
				x++;
				if((x) > 256)
					timesUp = true;
			}
			//jump back to count again
			pay.reset();
			if((x) > 256)
				timesUp = true;
		}
		return expected;
	}

    /**
     * Reads the last byte as the padding length and returns the length before the padding, which
     * still includes IV and MAC. The short case still runs countByte, result unused, before
     * throwing. From TLS 1.0 every padding byte must equal the length byte; older versions only
     * bound the length by blockSize. A paddingLen of at most 255 keeps the checked range within
     * 257.
     */
    private static int unpadBlock(byte data[], int offset, int length, int minPad, int blockSize, ProtocolVersion version) throws BadPaddingException {
        int paddingLen = data[(offset + length) - 1] & 0xff;
        int dataLen = length - (paddingLen + 1);
        if (dataLen - minPad < 0) {
            countByte(data, offset, length, (byte)(paddingLen & 0xff));
            throw new BadPaddingException(string(2) + paddingLen);
        }
        int[] paddingStats = countByte(data, offset + dataLen, paddingLen + 1, (byte)(paddingLen & 0xff));
        if (version.value >= ProtocolVersion.TLS10.value) {
            if (paddingStats[0] != 0) {
                throw new BadPaddingException(string(3));
            }
        } else if (paddingLen > blockSize) {
            throw new BadPaddingException(string(1));
        }
        return dataLen;
    }

    /**
     * Same checks as unpadBlock on position to limit; on success position and limit are both set
     * to the end of the data.
     */
    private static int unpadBuffer(ByteBuffer buf, int minPad, int blockSize, ProtocolVersion version) throws BadPaddingException {
        final int decryptedLen = buf.remaining();
        final int buildStart = buf.position();
    	int paddingLen = buf.get((buildStart + decryptedLen) - 1) & 0xff;
    	int dataLen = decryptedLen - (paddingLen + 1);
		if (dataLen - minPad < 0) {
			countByteBuffer(buf.duplicate(), (byte) (paddingLen & 0xff));
			throw new BadPaddingException(string(2) + paddingLen);
		}
		int[] paddingStats = countByteBuffer(buf.duplicate().position(buildStart + dataLen), (byte) (paddingLen & 0xff));
		if (version.value >= ProtocolVersion.TLS10.value) {
			if (paddingStats[0] != 0) {
				throw new BadPaddingException(string(3));
			}
		} else if (paddingLen > blockSize) {
			throw new BadPaddingException(string(1));
		}
		
		//limit to position data ends
		buf.position(buildStart + dataLen);
		buf.limit(buildStart + dataLen);
		return dataLen;
	}

    /**
     * Returns null on any exception, including the NullPointerException when called on INSTANCE.
     */
    byte[] finish(byte data[]) {
        try {
            return cipher.doFinal(data);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The two steps are guarded separately, so a failing doFinal does not stop the key from being
     * released through its rm method.
     */
    void close() {
        try {
            if (cipher != null) {
                cipher.doFinal();
            }
        } catch (Exception ignored) {
        }
        try {
            if (key != null && key instanceof P11Key) {
                if (debug != null && Debug.isOn(string(13))) {
                    System.out.println( string(32) );
                }
                ((P11Key) key).rm();
            }
        } catch (Exception ignored) {
        }
    }

    boolean isBlockAligned() {
        return blockAligned;
    }

    boolean isNullCipher() {
        return cipher == null;
    }

    /**
     * Non-block ciphers need only macLen bytes. Block ciphers need a whole number of blocks and at
     * least the larger of macLen + 1 and one block, plus one block for the IV at TLS 1.1. With
     * macLen 20 and blockSize 16 at TLS 1.1, 37 bytes are required: 48 passes, 32 is too short and
     * 40 is not a block multiple.
     */
    boolean hasEnoughData(int macLen, int dataLen) {
        if (!blockAligned) {
            return dataLen >= macLen;
        } else
        if (dataLen % blockSize == 0) {
            int required = macLen + 1;
            if (required < blockSize) {
                required = blockSize;
            }
            if (version.value >= ProtocolVersion.TLS11.value) {
                required += blockSize;
            }
            return dataLen >= required;
        } else {
            return false;
        }
    }
    
    /**
     * Array form of encryptGcmBuffer: the record replaces the plaintext at offset and is 24 bytes
     * longer, so data needs that room; 100 plaintext bytes return 124.
     */
    private int encryptGcm(byte data[], int offset, int length, byte contentType) {
		byte[] inputData = new byte[length];
		System.arraycopy(data, offset, inputData, 0, length);
		byte[] explicitNonce = new byte[8];
		this.random.nextBytes(explicitNonce);
		byte[] aad = this.buildAad(this.sequence.toBytes(), contentType, length);
		byte[] nonce = this.buildNonce(((IvParameterSpec) this.paramSpec).getIV(), explicitNonce);
		if ((CipherHandler.debug != null) && (Debug.isOn(string(4)))) {
			final HexDumpEncoder hex = new HexDumpEncoder();
			System.out.println(string(24));
			CipherHandler.dumpHex(hex, nonce);
			System.out.println(string(22));
			CipherHandler.dumpHex(hex, aad);
			System.out.println(string(21) + length);
			CipherHandler.dumpHex(hex, inputData);
		}
		byte[] outputData = new byte[inputData.length + TAG_LENGTH];
		final GCMParameterSpec paramSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
		try {
			this.cipher.init(Cipher.ENCRYPT_MODE, this.key, paramSpec);
            if ((CipherHandler.debug != null) && (Debug.isOn(string(13)))) {
                System.out.println(string(10) + cipher.getAlgorithm() + string(11) + cipher.getProvider());
            }
			this.cipher.updateAAD(aad, 0, aad.length);
			this.cipher.doFinal(inputData, 0, inputData.length, outputData, 0);
		} catch(final Exception e) {
			throw new RuntimeException(string(25) + e.getMessage());
		}
		final int outputLength = outputData.length + explicitNonce.length;
		final byte[] output = new byte[outputLength];
		System.arraycopy(explicitNonce, 0, output, 0, explicitNonce.length);
		System.arraycopy(outputData, 0, output, explicitNonce.length, outputData.length);
		// Overwrites the plaintext region and writes 24 bytes past its old end.
		System.arraycopy(output, 0, data, offset, output.length);
		if ((CipherHandler.debug != null) && (Debug.isOn(string(4)))) {
			final HexDumpEncoder hex = new HexDumpEncoder();
			System.out.println(string(29) + outputData.length);
			CipherHandler.dumpHex(hex, outputData);
		}
		this.sequence.increment();
		return outputLength;
	}

    /**
     * Expects explicit nonce, ciphertext and tag between position and limit, and writes the
     * plaintext back from the original position. The absolute gets leave the position at
     * recordStart, so the relative put starts there. A 124-byte record yields 100 bytes, with
     * position and limit at recordStart + 100. A failed tag check throws before the buffer or
     * sequence change.
     */
    private int decryptGcmBuffer(ByteBuffer buf, byte contentType) {
		//read off explicit nonce from buffer and put into explicitNonce
		final int recordStart = buf.position();
		final int recordEnd = buf.limit();
		final int bufDataLen = recordEnd - recordStart;
		byte[] explicitNonce = new byte[8];
		for (int i = 0; i < 8; i++) {
			explicitNonce[i] = buf.get(recordStart + i);
		}
		//construct initialization vector
		byte[] nonce = this.buildNonce(((IvParameterSpec) this.paramSpec).getIV(), explicitNonce);
		//copy ciphertext into a separate array
		final int outputLength = bufDataLen - explicitNonce.length - TAG_LENGTH;
		// The AAD length is the plaintext length, record length minus 24, matching what the sender
		// put in its AAD.
		byte[] aad = this.buildAad(this.sequence.toBytes(), contentType, outputLength);
		byte[] inputData = new byte[bufDataLen - explicitNonce.length];
		byte[] outputData = new byte[bufDataLen - explicitNonce.length - TAG_LENGTH];
		for (int i = 0; i < inputData.length; i++) {
			//skip past explicitNonce, read in encrypted data + tag
			inputData[i] = buf.get(recordStart + explicitNonce.length + i);
		}
		try {
			final GCMParameterSpec paramSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
			this.cipher.init(Cipher.DECRYPT_MODE, this.key, paramSpec);
            if ((CipherHandler.debug != null) && (Debug.isOn(string(13)))) {
                System.out.println(string(10) + cipher.getAlgorithm() + string(11) + cipher.getProvider());
            }
			this.cipher.updateAAD(aad, 0, aad.length);
			this.cipher.doFinal(inputData, 0, inputData.length, outputData, 0);
		} catch(final Exception e) {
			throw new RuntimeException(string(8) + e.getMessage());
		}
		if ((CipherHandler.debug != null) && (Debug.isOn(string(4)))) {
            final HexDumpEncoder hex = new HexDumpEncoder();
            System.out.println( string(14) );
            CipherHandler.dumpHex(hex, nonce);
            System.out.println( string(12) );
            CipherHandler.dumpHex(hex, aad);
            System.out.println( string(9) + outputData.length);
            CipherHandler.dumpHex(hex, outputData);
		}
		//write output data into original buffer
		buf.put(outputData, 0, outputLength);
		//discard surplus data
		buf.limit(recordStart + outputLength);
		this.sequence.increment();
		return outputLength;
	}

    /**
     * Array form of decryptGcmBuffer: the first 8 bytes are the explicit nonce, the plaintext is
     * written at offset, and length minus 24 is returned.
     */
    private int decryptGcm(byte data[], int offset, int length, byte contentType) throws BadPaddingException {
        byte[] inputData = new byte[length];
        System.arraycopy(data, offset, inputData, 0, length);
        byte[] explicitNonce = new byte[8];
        System.arraycopy(inputData, 0, explicitNonce, 0, explicitNonce.length);
        byte[] nonce = this.buildNonce(((IvParameterSpec)this.paramSpec).getIV(), explicitNonce);
        byte[] cipherTextData = new byte[inputData.length - explicitNonce.length];
        System.arraycopy(inputData, explicitNonce.length, cipherTextData, 0, cipherTextData.length);
        byte[] aad = this.buildAad(this.sequence.toBytes(), contentType, cipherTextData.length - TAG_LENGTH);
        byte[] outputByte = new byte[cipherTextData.length - TAG_LENGTH];
        if ((debug != null) && (Debug.isOn( string(4) ))) {
            HexDumpEncoder hex = new HexDumpEncoder();
            System.out.println( string(14) );
            CipherHandler.dumpHex(hex, nonce);
            System.out.println( string(12) );
            CipherHandler.dumpHex(hex, aad);
            System.out.println( string(15) + cipherTextData.length);
            CipherHandler.dumpHex(hex, cipherTextData);
        }
        try {
            GCMParameterSpec paramSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
            this.cipher.init(Cipher.DECRYPT_MODE, this.key, paramSpec);
            if ((debug != null) && (Debug.isOn( string(13))))
                System.out.println(string(10) + cipher.getAlgorithm() + string(11) + cipher.getProvider());
            this.cipher.updateAAD(aad, 0, aad.length);
            this.cipher.doFinal(cipherTextData, 0, cipherTextData.length, outputByte, 0);
        } catch (Exception e) {
            throw new RuntimeException(string(8) + e.getMessage());
        }

        if ((debug != null) && (Debug.isOn( string(4)))) {
            HexDumpEncoder hex = new HexDumpEncoder();
            System.out.println(string(9) +outputByte.length);
            CipherHandler.dumpHex(hex, outputByte);
        }

        int outputLength = length - explicitNonce.length - TAG_LENGTH;
        System.arraycopy(outputByte, 0, data, offset, outputByte.length);
        this.sequence.increment();
        return outputLength;
    }

    /**
     * Compares the algorithm name with string table entry 31, ignoring case; this picks the GCM
     * branch in every encrypt and decrypt entry point, and the cipher must be non-null.
     */
    private boolean isGcm(Cipher cipher) {
        return cipher.getAlgorithm().equalsIgnoreCase( string(31) );
    }

    //seq + content type + version + length
	private byte[] buildAad(byte[] seq, byte contentType, int length) {
		byte[] aad = new byte[13];

		/* SEQ */
		System.arraycopy(seq, 0, aad, 0, seq.length);

		/* CONTENT TYPE  */
		aad[8] = contentType;
		aad[9] = this.version.major;
		aad[10] = this.version.minor;
		aad[aad.length-2] = (byte)(length >> 8);
		aad[aad.length-1] = (byte)length;

		return aad;
	}

    /**
     * Places the salt first and the 8 explicit bytes right after it; a 4-byte salt fills bytes 0
     * to 3 and the explicit part fills 4 to 11.
     */
    private byte[] buildNonce(byte[] salt, byte[] exp) {
        byte[] nonce = new byte[12];
        int saltl = salt.length;
        System.arraycopy(salt, 0, nonce, 0, saltl);
        System.arraycopy(exp, 0, nonce, saltl, 8);
        return nonce;
    }

    /**
     * Prints a fixed message for null; otherwise prints the hex dump text decoded with the charset
     * named by string 19, and drops output when an IOException occurs.
     */
    private static void dumpHex(HexDumpEncoder hex, byte[] b) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if(b == null) {
			System.out.println(string(18));
		} else {
			try {
				hex.encodeBuffer(b, baos);
				System.out.println( baos.toString(string(19)) );
				baos.reset();
			} catch(IOException e) {
			}
		}
	}
    
    /**
     * Copies the range into a new array so dumpHex sees only those bytes.
     */
    private static void dumpHexRange(HexDumpEncoder hex, byte[] b, int offset, int length) {
    	byte[] crop = new byte[length];
    	System.arraycopy(b, offset, crop, 0, length);
    	dumpHex(hex, crop);
    }
    
    /**
     * The empty test looks at the limit, not the remaining bytes.
     */
    private static void dumpHexBuffer(HexDumpEncoder hex, ByteBuffer b) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if( b.limit() == 0) {
			System.out.println(string(18));
		} else {
			try {
				hex.encodeBuffer(b, baos);
				System.out.println( baos.toString(string(19)) );
				baos.reset();
			} catch(IOException e) {
			}
		}
	}

    /**
     * Message and name texts, looked up by index through string(int).
     */
    private static final String strings[] = new String[34];

    static {
        // Fills slots 0 to 33 in order; each case stores the transformed text and sets i to the
        // next slot, and case 33 sets it to 34, which ends the loop.
        int i = 0;
        String s = "";
        do {
            String s1 = fromXorChars(toXorChars(s));
            switch (i) {
            case 0: // '\0'
                strings[0] = s1;
                i = 1;
                s = "";
                break;

            case 1: // '\001'
                strings[1] = s1;
                i = 2;
                s = "";
                break;

            case 2: // '\002'
                strings[2] = s1;
                i = 3;
                s = "";
                break;

            case 3: // '\003'
                strings[3] = s1;
                i = 4;
                s = "";
                break;

            case 4: // '\004'
                strings[4] = s1;
                i = 5;
                s = "";
                break;

            case 5: // '\005'
                strings[5] = s1;
                i = 6;
                s = "";
                break;

            case 6: // '\006'
                strings[6] = s1;
                i = 7;
                s = "";
                break;

            case 7: // '\007'
                strings[7] = s1;
                i = 8;
                s = "";
                break;

            case 8: // '\b'
                strings[8] = s1;
                i = 9;
                s = "";
                break;

            case 9: // '\t'
                strings[9] = s1;
                i = 10;
                s = "";
                break;

            case 10: // '\n'
                strings[10] = s1;
                i = 11;
                s = "";
                break;

            case 11: // '\013'
                strings[11] = s1;
                i = 12;
                s = "";
                break;

            case 12: // '\f'
                strings[12] = s1;
                i = 13;
                s = "";
                break;

            case 13: // '\r'
                strings[13] = s1;
                i = 14;
                s = "";
                break;

            case 14: // '\016'
                strings[14] = s1;
                i = 15;
                s = "";
                break;

            case 15: // '\017'
                strings[15] = s1;
                i = 16;
                s = "";
                break;

            case 16: // '\020'
                strings[16] = s1;
                i = 17;
                s = "";
                break;

            case 17: // '\021'
                strings[17] = s1;
                i = 18;
                s = "";
                break;

            case 18: // '\022'
                strings[18] = s1;
                i = 19;
                s = "";
                break;

            case 19: // '\023'
                strings[19] = s1;
                i = 20;
                s = "";
                break;

            case 20: // '\024'
                strings[20] = s1;
                i = 21;
                s = "";
                break;

            case 21: // '\025'
                strings[21] = s1;
                i = 22;
                s = "";
                break;

            case 22: // '\026'
                strings[22] = s1;
                i = 23;
                s = "";
                break;

            case 23: // '\027'
                strings[23] = s1;
                i = 24;
                s = "";
                break;

            case 24: // '\030'
                strings[24] = s1;
                i = 25;
                s = "";
                break;

            case 25: // '\031'
                strings[25] = s1;
                i = 26;
                s = "";
                break;

            case 26: // '\032'
                strings[26] = s1;
                i = 27;
                s = "";
                break;

            case 27: // '\033'
                strings[27] = s1;
                i = 28;
                s = "";
                break;

            case 28: // '\034'
                strings[28] = s1;
                i = 29;
                s = "";
                break;

            case 29: // '\035'
                strings[29] = s1;
                i = 30;
                s = "";
                break;

            case 30: // '\036'
                strings[30] = s1;
                i = 31;
                s = "";
                break;

            case 31: // '\037'
                strings[31] = s1;
                i = 32;
                s = "";
                break;

            case 32: // ' '
                strings[32] = s1;
                i = 33;
                s = "";
                break;

            case 33: // '!'
                strings[33] = s1;
                i = 34;
                break;
            }
        } while (i < 34);
    }

    /**
     * The index must be between 0 and 33.
     */
    private static String string( int in ) {
        return strings[in];
    }

    /**
     * Returns the characters; a single-character string first has its one character XORed with 18,
     * while longer and empty strings are returned unchanged.
     */
    private static char[] toXorChars(String s) {
        int len;
        char chars[] = s.toCharArray();
        len = chars.length;
        if (len < 2) {
            byte t;
            if (len == 0)
                t = 0;
            else
                t = 1;
            if (t != 0)
                chars[0] = (char)(chars[0] ^ '\022');
        }
        return chars;
    }

    /**
     * XORs each character with a mask chosen by index mod 5 (15, 58, 50, 24, 18), so index 7 uses
     * 50, and returns the interned result. Together with toXorChars, a one-character input is
     * XORed with 18 and then 15, a net 29.
     */
    private static String fromXorChars(char chars[]) {
        for (int j = 0; j < chars.length; j++) {
            int mask;
            switch (j % 5) {
            case 0: // '\0'
                mask = 15;
                break;

            case 1: // '\001'
                mask = 58;
                break;

            case 2: // '\002'
                mask = 50;
                break;

            case 3: // '\003'
                mask = 24;
                break;

            default:
                mask = 18;
                break;
            }
            chars[j] = (char)(chars[j] ^ mask);
        }
        return new String(chars).intern();
    }

}
