package httpserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request read from a socket: the request line, its query parameters, its headers and a
 * "Range: bytes=start-end" header. A request body is not read.
 */
public class HttpRequest {
	private static final Pattern RANGE=Pattern.compile("bytes=(\\d+)-(\\d*)");

	/** A byte range; an open end ("bytes=100-") reads as Long.MAX_VALUE. */
	public static class Range{
		public long start;
		public long end;
	}

	/** The decoded path of the request target without its query, e.g. "/m3u8/12/plist". */
	public String uri;
	/**
	 * The directory part of uri: "/common" for "/common/pc.html", "/" for "/favicon.ico". A
	 * single segment without a dot is a path of its own: "/ajax".
	 */
	public String path;
	/** The last segment when path is its directory ("pc.html"), else null. */
	public String fileName;
	/** Header names match in any case, as HTTP wants. */
	public Map<String,String> headers=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	public Map<String,String> params=new HashMap<>();
	/** Null when the request has no single byte range. */
	public Range range;

	HttpRequest(InputStream in) throws IOException{
		BufferedReader reader=new BufferedReader(new InputStreamReader(in,StandardCharsets.ISO_8859_1));
		String line=reader.readLine();
		String[] parts=line==null?new String[0]:line.split(" ");
		if(parts.length<2)
			throw new IOException("bad request line: "+line);
		while((line=reader.readLine())!=null&&!line.isEmpty()){
			int colon=line.indexOf(':');
			if(colon>0)
				headers.put(line.substring(0,colon).trim(),line.substring(colon+1).trim());
		}
		String target=parts[1];
		int query=target.indexOf('?');
		if(query>=0){
			for(String pair:target.substring(query+1).split("&")){
				int eq=pair.indexOf('=');
				if(eq>=0)
					params.put(URLDecoder.decode(pair.substring(0,eq),"UTF-8"),URLDecoder.decode(pair.substring(eq+1),"UTF-8"));
				else if(!pair.isEmpty())
					params.put(URLDecoder.decode(pair,"UTF-8"),"");
			}
			target=target.substring(0,query);
		}
		// A '+' in a path is itself, not a space.
		uri=URLDecoder.decode(target.replace("+","%2B"),"UTF-8");
		int slash=uri.lastIndexOf('/');
		if(slash>0||uri.indexOf('.',slash+1)>=0){
			path=slash>0?uri.substring(0,slash):"/";
			fileName=slash+1<uri.length()?uri.substring(slash+1):null;
		}else
			path=uri;
		Matcher m=RANGE.matcher(headers.containsKey("Range")?headers.get("Range").trim():"");
		if(m.matches()){
			range=new Range();
			range.start=Long.parseLong(m.group(1));
			range.end=m.group(2).isEmpty()?Long.MAX_VALUE:Long.parseLong(m.group(2));
		}
	}
}
