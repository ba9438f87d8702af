package dk.melnovex.tunnel;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class RequestDumperTest {

	static HttpServletRequest request(final String query, final Map<String, String> headers) {
		return (HttpServletRequest) Proxy.newProxyInstance(RequestDumperTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getRequestURI": return "/app/page";
					case "getQueryString": return query;
					case "getHeaderNames": return Collections.enumeration(headers.keySet());
					case "getHeader": return headers.get(args[0]);
					default: throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	static String dump(HttpServletRequest request, byte[] content) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			RequestDumper.dumpRequest(request, content, "POST");
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void printsRequestLineHeadersAndBody() {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("Host", "localhost");
		headers.put("Content-Length", "4");
		String sep = System.lineSeparator();
		assertEquals("----------------------------" + sep + "POST /app/page?a=1&b=2 HTTP/1.0\r\nHost: localhost\r\nContent-Length: 4\r\n\r\nbody" + sep,
				dump(request("a=1&b=2", headers), "body".getBytes()));
		assertTrue(dump(request(null, Collections.<String, String>emptyMap()), null).endsWith("POST /app/page HTTP/1.0\r\n\r\n" + sep));
	}
}
