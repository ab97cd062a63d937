/*
 * Helpers for reading an encrypted config: read a whole stream into bytes, decrypt them with an
 * AES key built from a string, then wrap the result as a stream again for the XML parser.
 */
package cn.velmeria.phoneplus.audioadapter.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密配置文件的读取：AES/ECB/PKCS5Padding，密钥为key字符串的UTF-8字节（16、24或32字节）
 */
public class Encryption
{
	public static byte[] getByteArray(InputStream instream) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// Reads until end of stream and does not close it, so the caller still owns the stream.
		while((len = instream.read(buffer)) != -1)
		{
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
	
	/**
	 * 密钥错误或长度不对时抛出异常
	 */
	public static byte[] decrypt(String key, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key must encode to 16, 24 or 32 UTF-8 bytes; a non-ASCII character takes several
		// bytes, so sixteen characters can still give a wrong length.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")), "AES"));
		return cipher.doFinal(data);
	}
	
	public static InputStream getInputStream(byte[] data)
	{
		return new ByteArrayInputStream(data);
	}
}
