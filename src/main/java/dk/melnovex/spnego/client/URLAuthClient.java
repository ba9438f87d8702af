/*
 * Sends one HTTP request that carries a caller-supplied SPNEGO Authorization value, then pulls the
 * Negotiate token out of the server's WWW-Authenticate header and parses it into a Spnego object.
 * The token is taken from a 2xx response on the normal path, or from the response headers when the
 * server answers 401. Each authenticate call first clears the authenticated flag and subject bytes
 * and then may set them again, so isAuthenticated and authenticatedSubject reflect only the most
 * recent call.
 */
package dk.melnovex.spnego.client;

import dk.melnovex.spnego.asn1.Spnego;
import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** Client that sends a SPNEGO Authorization header to a URL and parses
 *  the Negotiate token the server answers with.
 */
public class URLAuthClient
{
    public static final String copyright = "(c) 2004 Example Vendor. All Rights Reserved.";

    /**
     * Logger named after the runtime class; most token and header dumps below are only written at
     * debug level.
     */
    private Log log = LogFactory.getLog(this.getClass().getName());
    private String server;
    /**
     * Base64-decoded value of the AuthenticatedSubject response header; stays null when the server
     * sends no such header.
     */
    private byte[] authenticatedSubjectBytes;
    private boolean authenticated = false;

    public boolean isAuthenticated()
    {
        return authenticated;
    }

    public byte[] authenticatedSubject()
    {
        // Returns the stored array itself, so changes the caller makes to it are seen by later
        // calls.
        return authenticatedSubjectBytes;
    }

    public final static int SPNEGO   = 0x1;
    public final static int KRBAPREQ = 0x2;


    public URLAuthClient()
    {
        System.out.println(URLAuthClient.class.getName() + " $Revision: 1.2 $ " + copyright);
    }


    /** Authenticate using the SPNEGO protocol
     *
     * @param URL   URL to authenticate
     * @param spnego_client_blob    client blob for SPNEGO, sent as the Authorization header
     * @return the SPNEGO token returned by the server, or null
     * @throws IOException thrown on IO error
     */
    public Spnego authenticate(String URL, String spnego_client_blob) throws IOException
    {
        log.trace("authenticate()");
        URLConnection connection   = null;
        InputStream inputStream = null;
        Spnego spnego_target = null;
        // Clearing both fields first means a failed or tokenless call never reports the result of
        // an earlier call.
        authenticated = false;
        authenticatedSubjectBytes = null;
        
        try {
            connection = new URL(URL).openConnection();
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
            connection.setAllowUserInteraction(false);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            // Declares an empty request body, since only the Authorization header carries data.
            connection.setRequestProperty("Content-length", "0");

            connection.setRequestProperty("Authorization", spnego_client_blob);
            StringBuffer body = new StringBuffer();
            
            // Opening the stream sends the request; HttpURLConnection throws IOException here for
            // status codes of 400 and above, which sends a 401 into the catch block below.
            inputStream = connection.getInputStream();
            // read the response body
            byte buffer[] = new byte[32000];
            int nread = 0;
            while ((nread = inputStream.read(buffer)) != -1)
                body.append(new String(buffer, 0, nread));
            String www_auth_response = connection.getHeaderField("WWW-Authenticate");
            // The token starts right after "Negotiate "; for a header "Negotiate abc" indexOf
            // gives 0, plus 10 characters, so "abc" is decoded and hex-dumped.
            if ( www_auth_response!=null && www_auth_response.indexOf("Negotiate ")!=-1 && log.isDebugEnabled() )
                log.debug("WWW-Authenticate:\r\n"+HexDump.xdump(Base64.decode(www_auth_response.substring(www_auth_response.indexOf("Negotiate ") + "Negotiate ".length()).getBytes())));
            String authUser = connection.getHeaderField("AuthenticatedSubject");
            if ( authUser!=null ) {
                // Stored decoded so authenticatedSubject returns raw bytes rather than Base64
                // text.
                this.authenticatedSubjectBytes = Base64.decode(authUser.getBytes());
                log.debug("authenticated subject:\r\n"+HexDump.xdump(this.authenticatedSubjectBytes));
            }
            // Writes the raw header to standard output on every successful read, including "null"
            // when the header is absent.
            System.out.println(www_auth_response);

            if ( www_auth_response!=null && www_auth_response.indexOf("Negotiate ")!=-1 ) {
                 www_auth_response = www_auth_response.substring(www_auth_response.indexOf("Negotiate ") + "Negotiate ".length(), www_auth_response.length());
                 log.debug("Auth response "+www_auth_response);
                 spnego_target = new Spnego(Base64.decode(www_auth_response.getBytes()));
                 // The flag is set only on this path; a token returned from the 401 branch leaves
                 // it false.
                 authenticated = spnego_target.negTokenTargIsAcceptComplete();
                log.debug("negTokenTarg.isAcceptComplete="+spnego_target.negTokenTargIsAcceptComplete());
            }
            log.debug("HTTP response\r\n"+body);
            inputStream.close();
            // The token is returned whether or not accept is complete, and is null when no
            // Negotiate header came back; callers check isAuthenticated for the outcome.
            return spnego_target;
        } catch (IOException ioe) {
            // Only a 401 response is treated as a negotiation step; any other I/O failure is
            // logged and ends in the null return below.
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                ((HttpURLConnection) connection).disconnect();
                String www_auth_response = connection.getHeaderField("WWW-Authenticate");
                log.debug(www_auth_response);
                if ( www_auth_response!=null && www_auth_response.indexOf("Negotiate ")!=-1 ) {
                    www_auth_response = www_auth_response.substring(www_auth_response.indexOf("Negotiate ") + "Negotiate ".length(), www_auth_response.length());
                    log.debug(www_auth_response);

                    Spnego spnego_response = new Spnego(Base64.decode(www_auth_response.getBytes()));

                    log.debug("negTokenTarg.isAcceptComplete="+spnego_response.negTokenTargIsAcceptComplete());
                    // the server answered 401 with a SPNEGO blob; hand it back to the caller
                    return spnego_response;
                }
            }
            log.error("could not transact with URL " + URL, ioe);
        }catch (Exception e){
            if( e instanceof FileNotFoundException )
                return null;
            log.error("could not transact with URL " + URL, e);
        }

        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable ignore) {
                }
            }
        }
        // Reached only after an exception that no branch above returned from.
        log.error("returning 'null'");
        return null;
    }

    /**
     * @return Returns the server.
     */
    public String getServer() {
        return server;
    }
}
