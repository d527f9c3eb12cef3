/*
 * Provides two pairs of byte-array codecs: raw zlib deflate and inflate through Deflater and
 * Inflater, and single-entry ZIP archives through ZipOutputStream and ZipInputStream. Output from
 * one pair can only be read by the other method of the same pair, because the zlib stream has no
 * ZIP headers. Errors in the decoders and in zipCompress are logged and turned into a null return
 * instead of being thrown.
 */
package com.h3c.oasis.o2oserver.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 压缩工具类
 */
public class ZipCompress
{
    private static Log log = LogFactory.getLog(ZipCompress.class);

    /**
     * 解压缩
     * @param data  源数据
     * @return  byte[]  解压缩后的字节数组
     */
	public static final byte[] decompress(byte[] data)
	{
		// The buffer takes 1024 bytes per inflate call, and the output stream grows to hold the
		// whole result.
		byte[] byteTemp = new byte[1024];
		int i = 0;
		Inflater decompresser = new Inflater();
		decompresser.setInput(data);

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try
	    {
	        // All input is supplied at once, so the loop runs until the end-of-stream marker or
	        // until inflate produces no more bytes.
	        while (!decompresser.finished())
	        {
	            i = decompresser.inflate(byteTemp);
	            if (i <= 0)
	            {
	                break;
	            }
	            outputStream.write(byteTemp, 0, i);
	        }
	        // inflate gives nothing before the end when the data is cut short or needs a dictionary
	        if (!decompresser.finished())
	        {
	            throw new DataFormatException("incomplete compressed data");
	        }

	        decompresser.end();      
	        
	        return outputStream.toByteArray();
	    }
	    catch (Throwable e)
	    {
	    	// Any error, including the incomplete-data case above, is logged, and the method then
	    	// falls through to return null.
	    	log.warn(null, e);
	    }
	    finally
	    {
	        decompresser.end();
	    }
	    
	    return null;
	}

    /**
     * 压缩
     * @param data 源数据
     * @return byte[] 压缩后的字节数组
     */
	public static final byte[] compress(byte[] data)
	{
	    byte[] output;
	    int i;
	    if (null == data)
	    {
	        return null;
	    }
	    
	    // output buffer, emptied into the result after each pass until the deflater is done
	    byte[] byteTemp = new byte[65400];
	    
	    Deflater compresser = new Deflater();
	    compresser.setInput(data);
	    // Calling finish() before the loop tells the deflater that no more input follows, so
	    // finished() eventually becomes true and the loop ends.
	    compresser.finish();
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    while (!compresser.finished())
	    {
	        // deflate fills at most byteTemp.length bytes per call, and writing only i bytes keeps
	        // the unused tail of the buffer out of the result.
	        i = compresser.deflate(byteTemp);
	        outputStream.write(byteTemp, 0, i);
	    }
	    compresser.end();
	    output = outputStream.toByteArray();
	    
	    return output;
	}
	
	
	// 以下是 ZIP 格式的压缩工具
	
	/**
	 * 压缩字符串
	 * @param str 目标字符串
	 * @return byte[] 压缩结果
	 */
	public static final byte[] zipCompress(String str)
	{
		// Uses the platform default charset, so the archived bytes depend on the JVM's encoding
		// setting.
		return zipCompress(str.getBytes());
	}
	
	/**
     * 压缩
     * @param dataByte 源数据
     * @return 压缩后的字节数组
     */
	public static final byte[] zipCompress(byte[] dataByte)
	{
		if(dataByte == null)
		{
			return null;
		}
		
		byte[] compressByte = null;
		
		ByteArrayOutputStream baos = null;
		ZipOutputStream zos = null;
		try {
			baos = new ByteArrayOutputStream();
			zos = new ZipOutputStream(baos);
		
			// The whole input goes into one entry with a fixed name; zipDecompress ignores entry
			// names.
			zos.putNextEntry(new ZipEntry("h3c"));
			zos.write(dataByte);
			zos.closeEntry();
			zos.flush();
			// writes the central directory, which standard zip readers need
			zos.finish();
			compressByte = baos.toByteArray();
		}  catch (IOException ioE) {
		    // On failure the partial archive is dropped and null is returned.
		    log.warn(null, ioE);
		} finally {
			try {
				if(zos != null)
				{
					zos.close();
				}
			} catch (IOException e) {
			}
			try {
				if(baos != null)
				{
					baos.close();
				}
			} catch (IOException e) {
			}
		}
		return compressByte;
	}
	
	/**
	 * 解压缩
	 * @param dataByte 源数据
	 * @return byte[] 解压缩后的字节数组
	 */
	public static final byte[] zipDecompress(byte[] dataByte)
	{
		if(dataByte == null)
		{
			return null;
		}
		
		byte[] decompressByte = null;
		
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;
		ZipInputStream zis = null;
		try {
			baos = new ByteArrayOutputStream();
			bais = new ByteArrayInputStream(dataByte);
			
			zis = new ZipInputStream(bais);
			
			// Joins the contents of every entry, in order, into one array; input that yields no
			// entry gives an empty array, not null.
			while(zis.getNextEntry()!=null){
				byte[] buf = new byte[4096];
				int len = -1;
				while ((len = zis.read(buf)) != -1) {
					baos.write(buf, 0, len);
				}
			   
	        }

			decompressByte = baos.toByteArray();
		}  catch (IOException ioE) {
		    // IOException, which covers ZipException from malformed data, is logged and null is
		    // returned.
		    log.warn(null, ioE);
		} finally {
			try {
				if(zis != null)
				{
					zis.close();
				}
			} catch (IOException e) {
			}
			try {
				if(bais != null)
				{
					bais.close();
				}
			} catch (IOException e) {
			}
			try {
				if(baos != null)
				{
					baos.close();
				}
			} catch (IOException e) {
			}
		}
		return decompressByte;
	}
	
	
}
