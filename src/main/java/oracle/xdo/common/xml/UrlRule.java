package oracle.xdo.common.xml;

import java.io.File;
import java.io.FilePermission;
import java.net.SocketPermission;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.xdo.XDOException;

  public class UrlRule
  {

      private String mRuleStr;
      private String mPropName;
      private String mProtocol;
      private String mHost;
      private String mXdoHost;
      private String mPath;
      private FilePermission mPathPermission;
      private SocketPermission mHostPermission;

      public UrlRule( String ruleStr, String propName )
        throws XDOException {
        // Set first so retrieveProtocol can name the property in its exceptions. The protocol is
        // read next because it decides where the host is stored.
        mPropName = propName;
        mRuleStr = ruleStr.trim();
        mProtocol = retrieveProtocol();
        if ( mProtocol.equalsIgnoreCase("xdo") ) {
          mXdoHost = retrieveHost();
          int idx = ( mXdoHost != null ) ? mXdoHost.indexOf(':') : -1;
          if ( idx >= 0 ) {
            mXdoHost = mXdoHost.substring( 0, idx );
          }
        } else {
          mHost = retrieveHost();
        }
        if ( mHost != null ) {
          // SocketPermission syntax applies, so a rule host such as '*.abc' or 'h:8000-8100'
          // carries its wildcard and port range into implies().
          mHostPermission = new SocketPermission( mHost, "connect" );
        }
        mPath = retrievePath();
        if ( mPath != null ) {
          // FilePermission syntax applies: a final '-' covers everything below a directory, and a
          // final '*' covers only its direct entries.
          mPathPermission = new FilePermission( mPath, "read" );
        }
      }

      private String retrieveHost()
        throws XDOException {
        int idx1 = mRuleStr.indexOf( "://" );
        String host = null;
        if ( idx1 >= 0 ) {
          idx1 = idx1 + 3;
          int idx2 = mRuleStr.indexOf( '/', idx1 );
          if ( idx2 >= 0 ) {
            host = mRuleStr.substring( idx1, idx2 );
          } else {
            host = mRuleStr.substring( idx1 );
          }
          if ( host.length() <= 0 ) {
            host = null;
          }
        }
        return host;
      }

      private String retrievePath()
        throws XDOException {
        int idx1 = mRuleStr.indexOf( "://" );
        String path= null;
        if ( idx1 >= 0 ) {
          idx1 = idx1 + 3;
          int idx2 = mRuleStr.indexOf( '/', idx1 );
          if ( idx2 >= 0 ) {
            path = mRuleStr.substring( idx2 );
          }
        } else if ( ( idx1 = mRuleStr.indexOf( ":/" ) ) >= 0 ){
          idx1 = idx1 + 1;
          path = mRuleStr.substring( idx1 );
        }
        return normalizeUrlPath(path);
      }

      private String retrieveProtocol()
        throws XDOException {
        // The protocol runs up to the first ':'. It must start with a letter followed only by
        // letters, digits, '.', '+' or '-'; otherwise, or with no ':' at all, the rule is invalid.
        int idx1 = mRuleStr.indexOf( ':' );
        if ( idx1 >= 0 ) {
          String protocol = mRuleStr.substring( 0, idx1 );
          int lng = protocol.length();
          if( lng < 1 ) {
            throw new XDOException( mPropName+":Invalid due to no protocol");
          } else {
            char c = protocol.charAt(0);
            if ( !Character.isLetter( c ) ) {
              throw new XDOException( mPropName+":Invalid protocol name '"+protocol+"'");
            } else {
              for( int i=1; i<lng; i++ ) {
                c = protocol.charAt(i);
                if ( ( !Character.isLetterOrDigit(c) ) &&
                     ( c != '.' ) &&
                     ( c != '+' ) &&
                     ( c != '-' ) ) {
                  throw new XDOException( mPropName+":Invalid protocol name '"+protocol+"'");
                }
              }
            }
          }
          return protocol;
        } else {
          throw new XDOException( mPropName+":Invalid due to no protocol");
        }
      }

      public boolean isCovered( URL url ) {
        int port = url.getPort();
        // A missing port (-1) is replaced by the protocol's default, for example 80 for http, so a
        // port range in the rule host can be tested.
        if ( port < 0 ) {
          port = url.getDefaultPort();
        }
        return isCovered( url.getProtocol(),
                          url.getHost(),
                          url.getPath(),
                          port );
      }

      public boolean isCovered( String protocol,
                                String host,
                                String path,
                                int    port ) {
        boolean rc = false;
        // Protocols compare case-insensitively; on a mismatch the method returns false without any
        // other check.
        if ( mProtocol.equalsIgnoreCase(protocol) ) {
          rc = true;
          if ( rc && (mHostPermission != null) ) {
            // Example: host 'h' with port 443 is tested as 'h:443'. A URL with no host fails any
            // rule that names a host.
            if ( (host != null) && (host.length() > 0) ) {
              if ( port >= 0 ) {
                host = host +":" + port;
              }
              SocketPermission sockPerm = new SocketPermission( host, "connect" );
              if ( !mHostPermission.implies(sockPerm) ) {
                rc = false;
              }
            } else {
              rc = false;
            }
          }
          if ( rc && (mXdoHost != null) ) {
            if ( (host != null) && (host.length() > 0) ) {
              if ( !matchXdoHost(host) ) {
                rc = false;
              }
            } else {
              rc = false;
            }
          }
          if ( rc && (mPathPermission != null ) ) {
            // The URL path is decoded and normalized like the rule path, so '/tmp/a/%2e%2e/b' is
            // checked as '/tmp/b'. A path that normalizes to null (relative, or '..' above the
            // root) is not covered.
            String npath = normalizeUrlPath(path);
            if ( (npath != null) && (npath.length() >= 0) ) {
              FilePermission fPerm = new FilePermission( npath, "read" );
              if ( !mPathPermission.implies(fPerm) ) {
                rc = false;
              }
            } else {
              rc = false;
            }
          }
        }
        return rc;
      }

      private boolean matchXdoHost( String xdoHost ) {
        boolean rc = false;
        int idx;
        // Patterns: '*.abc' matches hosts ending in '.abc', 'srv*' matches hosts starting with
        // 'srv', and 'srv*.abc' needs both. A lone '*' leaves an empty suffix, which every host
        // ends with.
        if ( mXdoHost.startsWith("*") ) {
          String endMatch = mXdoHost.substring( 1 );
          if ( endMatch.length() >= 0 ) {
            rc = xdoHost.endsWith( endMatch );
          } else {
            rc = true;
          }
        } else if ( mXdoHost.endsWith("*") ) {
          String startMatch = mXdoHost.substring( 0, mXdoHost.length() - 1 );
          if ( startMatch.length() >= 0 ) {
            rc = xdoHost.startsWith( startMatch );
          } else {
            rc = true;
          }
        } else if ( (idx = mXdoHost.indexOf('*')) > 0 ) {
          String startMatch = mXdoHost.substring( 0, idx );
          String endMatch = mXdoHost.substring( idx + 1 );
          rc = xdoHost.startsWith( startMatch ) && xdoHost.endsWith( endMatch );
        }
        return rc;
      }

      private static boolean isHex( char ch ) {
        if ( ( ( ch >= '0' ) && ( ch <= '9' ) ) ||
          ( ( ch >= 'A' ) && ( ch <= 'F' ) ) ||
          ( ( ch >= 'a' ) && ( ch <= 'f' ) ) ) {
          return true;
        } else {
          return false;
        }
      }

      /**
       * Returns -1 for a non-hex char, which unescapeUri takes to mean that the '%' is not an
       * escape.
       */
      private static int hexValue( char ch ) {
        if ( ( ch >= '0' ) && ( ch <= '9' ) ) {
          return ch - '0';
        } else if ( ( ch >= 'A' ) && ( ch <= 'F' ) ) {
          return ch - 'A' + 10;
        } else if ( ( ch >= 'a' ) && ( ch <= 'f' ) ) {
          return ch - 'a' + 10;
        } else {
          return -1;
        }
      }

      private static Vector splitPath( String path ) {
        if ( path == null ) {
          return null;
        }
        // Relative paths give null, which combinePaths and normalizeUrlPath pass through
        // unchanged.
        if ( !path.startsWith( "/" ) ) {
          return null;
        }
        StringTokenizer st = new StringTokenizer( path, "/", false );
        Vector arr = new Vector();
        while( st.hasMoreTokens() ) {
          String token = st.nextToken();
          if ( (token != null) && (token.length() > 0) ) {
            //Do nothing
          } else {
            token = null;
          }
          arr.addElement( token );
        }
        // StringTokenizer drops empty tokens, so '//' collapses. A trailing '/' is recorded as a
        // final null entry so combinePaths can restore it.
        if ( path.endsWith("/") ) {
          arr.addElement( null );
        }
        return arr;
      }

      private static String combinePaths( Vector arr ) {
        if ( arr == null ) {
          return null;
        }
        // '.' entries become null, and '..' nulls itself and the nearest earlier non-null segment.
        // Example: '/a/./b/../c/' gives [a,.,b,..,c,null], then [a,null,null,null,c,null], then
        // '/a/c/'. A '..' with nothing left to remove makes the whole result null.
        for (int i=0; i<arr.size(); ++i ) {
          String s = (String) arr.elementAt( i );
          if ( (s != null) && (s.startsWith( "." )) ) {
            if ( s.equals(".") ) {
              arr.setElementAt( null, i );
            } else if ( s.equals("..") ) {
              boolean isOK = false;
              arr.setElementAt( null, i );
              int j=i;
              for ( j=i-1; j>=0; --j ) {
                if ( arr.elementAt( j ) != null ) {
                  arr.setElementAt( null, j );
                  isOK = true;
                  break;
                }
              }
              if ( !isOK ) {
                return null;
              }
            }
          }
        }
        StringBuffer sb = new StringBuffer( 1024 );
        for (int i=0; i<arr.size(); ++i ) {
          String s = (String) arr.elementAt( i );
          if ( s != null ) {
            // Segments are joined with the platform separator, so on Windows the result reads
            // '\a\c'. Rule and URL paths both pass through here, so they stay comparable.
            sb.append( File.separatorChar );
            sb.append( s );
          } else {
            if ( i == arr.size() - 1 ) {
              sb.append( File.separatorChar );
            }
          }
        }
        return sb.toString();
      }

      public static String unescapeUri( String uriPath ) {
        if ( uriPath == null ) {
          return null;
        }
        StringBuffer sb = new StringBuffer( uriPath.length() );
        for (int i=0; i<uriPath.length(); ++i ) {
          char ch = uriPath.charAt( i );
          // Each valid %XY becomes one char of value 0–255, so '%2e' yields '.' and '%2F' yields
          // '/'. Multi-byte UTF-8 sequences are not combined. A '%' not followed by two hex digits
          // is copied as is.
          if ( ch == '%' ) {
            if ( (i + 2) < uriPath.length() ) {
              int v1 = hexValue( uriPath.charAt( i + 1) );
              int v2 = hexValue( uriPath.charAt( i + 2) );
              if ( (v1 < 0) || (v2 < 0) ) {
                sb.append( ch );
              } else {
                int ch2 = ( v1 << 4 ) + v2;
                i += 2;
                sb.append( (char)ch2 );
              }
            } else {
              sb.append( ch );
            }
          } else {
            sb.append( ch );
          }
        }
        return sb.toString();
      }

      public static String normalizeUrlPath( String path ) {
        // Decoding comes first so that encoded dots and slashes take part in segment resolution.
        // Null or relative input returns null.
        String upath = unescapeUri( path );
        Vector arr = splitPath( upath );
        return combinePaths( arr );
      }

      public String toString() {
        return mRuleStr;
      }
  }
