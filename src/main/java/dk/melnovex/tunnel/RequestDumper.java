package dk.melnovex.tunnel;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * The <code>RequestDumper</code> is helper class that simply dumps the request to stdout.
 */
public class RequestDumper {

    /**
     * Dumps a HTTP-request to System.out.
     *
     * @param request the HTTP-request.
     * @param content an optional content for the request.
     * @param statusCode the text written before the request URI.
     */
    public static void dumpRequest(HttpServletRequest request, byte[] content, String statusCode) {
        StringBuffer sb = new StringBuffer(512);

        sb.append(statusCode);
        sb.append(' ');
        sb.append(request.getRequestURI());

        String s = request.getQueryString();

        if (s != null) {
            sb.append('?');
            sb.append(s);
        }

        // The line always says HTTP/1.0, whatever protocol the request used. Lines end in CRLF,
        // like a raw request.
        sb.append(" HTTP/1.0\r\n");

        for (Enumeration e = request.getHeaderNames(); e.hasMoreElements(); ) {
            s = (String)e.nextElement();
            sb.append(s);
            sb.append(": ");
            // getHeader returns only the first value of a header that occurs more than once.
            sb.append(request.getHeader(s));
            sb.append("\r\n");
        }

        sb.append("\r\n");

        if (content != null) {
            // The bytes are decoded with the platform default charset.
            sb.append(new String(content));
        }

        System.out.println("----------------------------");
        System.out.println(sb.toString());
    }

}
