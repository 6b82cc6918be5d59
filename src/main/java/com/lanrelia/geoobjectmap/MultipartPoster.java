/*
 * Builds a multipart/form-data body fully in memory, text fields first and then files, and sends
 * it as a POST. On HTTP 200 it returns the still-open connection so the caller can read the
 * response. post is the same request with no files. I/O failures and non-200 responses surface as
 * MultipartException. The thread's interrupt flag is checked before connecting and after the
 * response.
 */
package com.lanrelia.geoobjectmap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class MultipartPoster
{
	public class MultipartException extends IOException
	{
		public MultipartException(String detailMessage)
		{
			super(detailMessage);
		}
	}

	/**
	 * Computed once per class load as the hex hash code of a new Random. Every request shares it
	 * in its part delimiters, closing delimiter and Content-Type header.
	 */
	private static final String boundary = String.format("%x", (new Random()).hashCode());

	public HttpURLConnection post(String url, Map<String, String> params) throws IOException, InterruptedException
	{
		return postMultipart(url, params, null);
	}

	public HttpURLConnection postMultipart(String url, Map<String, String> params, Map<String, File> files) throws IOException, InterruptedException
	{
		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		if(params != null)
		{
			for(String key : params.keySet())
			{
				// A null value throws NullPointerException at getBytes, before any connection is
				// made.
				String val = params.get(key);
				bao.write(String.format("%s%s%s", "--", boundary, "\r\n").getBytes("UTF-8"));
				bao.write(String.format("Content-Disposition: form-data; name=\"%s\"%s", key, "\r\n").getBytes("UTF-8"));
				bao.write("\r\n".getBytes("UTF-8"));
				bao.write(val.getBytes("UTF-8"));
				bao.write("\r\n".getBytes("UTF-8"));
			}
		}

		if(files != null)
		{
			for(String key : files.keySet())
			{
				File file = files.get(key);
				// A null, non-regular or missing file is skipped without writing a part.
				if(file != null && file.isFile() && file.exists())
				{
					bao.write(String.format("%s%s%s", "--", boundary, "\r\n").getBytes("UTF-8"));
					bao.write(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s", key, file.getName(), "\r\n").getBytes("UTF-8"));
					bao.write(String.format("Content-Type: %s%s", "application/octet-stream", "\r\n").getBytes("UTF-8"));
					bao.write("\r\n".getBytes("UTF-8"));
					FileInputStream fis = null;
					try
					{
						fis = new FileInputStream(file);
						// The whole file is copied into the in-memory body, so memory limits the
						// upload size.
						byte[] buffer = new byte[1024];
						int len;
						while ((len = fis.read(buffer)) != -1)
							bao.write(buffer, 0, len);
					}
					finally
					{
						if(fis != null)
						{
							try
							{
								fis.close();
							}
							catch(Exception e){}
						}
					}
					bao.write("\r\n".getBytes("UTF-8"));
				}
			}
		}

		// The closing delimiter is always written. With no params and no files, the body is only
		// this line.
		bao.write(String.format("%s%s%s%s", "--", boundary, "--", "\r\n").getBytes("UTF-8"));
		byte[] data = bao.toByteArray();
		int length= data.length;

		BufferedOutputStream bos = null;
		HttpURLConnection conn = null;
		boolean succeeded = false;
		try
		{
			if(Thread.interrupted()) throw new InterruptedException();
			conn = (HttpURLConnection)(new URL(url)).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// 3 * 60 * 1000 = 180000 ms, used for both connect and read.
			final int timeout = 3 * 60 * 1000;
			conn.setReadTimeout(timeout);
			conn.setConnectTimeout(timeout);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s", boundary));
			// The length comes from the finished byte array, which is why the body is built before
			// connecting.
			conn.setRequestProperty("Content-Length", String.valueOf(length));
			conn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
			bos = new BufferedOutputStream(conn.getOutputStream());
			bos.write(data);
			bos.flush();
			bos.close();
			// A non-200 code throws here and is then caught below and re-wrapped with the same
			// message, such as "HTTP 404 ERROR".
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new MultipartException("HTTP " + conn.getResponseCode() + " ERROR");
			// InterruptedException is not an IOException, so it passes through the catch. The
			// finally block still disconnects.
			if(Thread.interrupted()) throw new InterruptedException();
			succeeded = true;
			return conn;
		}
		catch(IOException ex)
		{
			throw new MultipartException(ex.getMessage());
		}
		finally
		{
			if(bos != null)
			{
				try
				{
					bos.close();
				}
				catch(Exception e) {}
			}
			// on success the caller still reads the response, so the connection stays open
			if(!succeeded && conn != null)
			{
				try
				{
					conn.disconnect();
				}
				catch(Exception e) {}
			}
		}
	}
}
