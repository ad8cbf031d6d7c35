/*
 * Apache HttpClient SSL socket factory that builds its own TLS context and forwards every socket
 * and cipher-suite call to the JSSE factory from that context. The inner trust manager fetches the
 * platform's default X509 trust manager on each check and delegates to it, so certificate
 * validation follows the system trust store. If building the context throws, the exception is
 * swallowed and sslFactory stays null, so any later call on this factory throws
 * NullPointerException.
 */
package fi.quatelor.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustySSLSocketFactory extends SSLSocketFactory {

	/**
	 * All overrides delegate to this factory. It is null when constructor setup failed.
	 */
	private javax.net.ssl.SSLSocketFactory sslFactory;

	public TrustySSLSocketFactory() throws KeyManagementException,
			NoSuchAlgorithmException, KeyStoreException,
			UnrecoverableKeyException {
		// The parent is built with a null trust store. The overrides below route all socket
		// creation to sslFactory instead of the parent.
		super((KeyStore) null);
		try {
			SSLContext context = SSLContext.getInstance("TLS");

			TrustManager tm = new TrustyManager();

			// No key managers are given, so no client certificate is offered. A null SecureRandom
			// lets the context choose its default source.
			context.init(null, new TrustManager[] { tm }, null);

			this.sslFactory = context.getSocketFactory();
		} catch (Exception e) {
			// We couldn't set this up, so fail on exception if accessed
		}
	}

	/**
	 * A new instance, and so a new TLS context, is created on each call.
	 */
	public static SocketFactory getDefault() throws KeyManagementException,
			NoSuchAlgorithmException, KeyStoreException,
			UnrecoverableKeyException {
		return new TrustySSLSocketFactory();
	}

	@Override
	public Socket createSocket() throws IOException {
		// The socket returned is unconnected, and the caller connects it later.
		return this.sslFactory.createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		// TLS is layered over an already connected socket. autoClose decides whether closing the
		// TLS socket also closes the underlying one.
		return this.sslFactory.createSocket(socket, host, port, autoClose);
	}

	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		return this.sslFactory.createSocket(address, port, localAddress,
				localPort);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return this.sslFactory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port,
			InetAddress localHost, int localPort) throws IOException {
		return this.sslFactory.createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return this.sslFactory.createSocket(host, port);
	}

	public String[] getDefaultCipherSuites() {
		return this.sslFactory.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return this.sslFactory.getSupportedCipherSuites();
	}

	public class TrustyManager implements X509TrustManager {

		/**
		 * A fresh TrustManagerFactory is built on every call and initialised with a null keystore,
		 * so it uses the platform's default trust anchors. The first X509 manager it yields is
		 * returned. A setup failure, or no X509 manager at all, surfaces as CertificateException.
		 */
		private X509TrustManager defaultTrustManager()
				throws CertificateException {
			try {
				TrustManagerFactory tmf = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager manager : tmf.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("No X509TrustManager available");
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			defaultTrustManager().checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain,
				String authType) throws CertificateException {
			// Server chains are accepted or rejected exactly as the default manager decides. Its
			// exception propagates to the handshake.
			defaultTrustManager().checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			try {
				// This method cannot throw a checked exception, so on failure it returns an empty
				// issuer list instead.
				return defaultTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				return new X509Certificate[0];
			}
		}

	}
}
