package httpserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answer to one request. Status and headers are gathered until finish() (or sendFile /
 * redirect) sends them; after that getOutputStream() takes the rest of the body. Every answer
 * closes its connection.
 */
public class HttpResponse {
	public enum HttpStatus{
		Code_200("200 OK"),Code_206("206 Partial Content");

		final String line;

		HttpStatus(String line){
			this.line=line;
		}
	}

	private final OutputStream out;
	private final Map<String,String> headers=new LinkedHashMap<>();
	private final ByteArrayOutputStream body=new ByteArrayOutputStream();
	String status=HttpStatus.Code_200.line;
	boolean headersSent;

	HttpResponse(OutputStream out){
		this.out=out;
	}

	public void setStatus(HttpStatus status){
		this.status=status.line;
	}

	public void setContentType(String type){
		headers.put("Content-Type",type);
	}

	public void setContentLength(String length){
		headers.put("Content-Length",length);
	}

	public void setContentRange(long start,long end,long total){
		headers.put("Content-Range","bytes "+start+"-"+end+"/"+total);
	}

	public void addHeader(String name,String value){
		headers.put(name,value);
	}

	public OutputStream getOutputStream(){
		return out;
	}

	/** Gathers body bytes that finish() sends with the headers. */
	public void write(byte[] data){
		body.write(data,0,data.length);
	}

	/** Sends the headers with the file's length and type (guessed from its name unless set), then the file. */
	public void sendFile(File file) throws IOException{
		if(!headers.containsKey("Content-Type")){
			String type=URLConnection.guessContentTypeFromName(file.getName());
			setContentType(type!=null?type:"application/octet-stream");
		}
		setContentLength(String.valueOf(file.length()));
		finish();
		InputStream in=new FileInputStream(file);
		try{
			byte[] buffer=new byte[65536];
			int count;
			while((count=in.read(buffer))!=-1)
				out.write(buffer,0,count);
		}finally{
			in.close();
		}
		out.flush();
	}

	public void redirect(String url) throws IOException{
		status="302 Found";
		headers.put("Location",url);
		finish();
	}

	/**
	 * Sends the status line, the headers and what write() gathered, once; a later call only
	 * flushes. The stream stays open, so a body can follow through getOutputStream().
	 */
	public void finish() throws IOException{
		if(!headersSent){
			headersSent=true;
			if(!headers.containsKey("Content-Length"))
				setContentLength(String.valueOf(body.size()));
			if(!headers.containsKey("Content-Type"))
				setContentType("text/plain; charset=utf-8");
			headers.put("Connection","close");
			StringBuilder sb=new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
			for(Map.Entry<String,String> header:headers.entrySet())
				sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			body.writeTo(out);
		}
		out.flush();
	}
}
