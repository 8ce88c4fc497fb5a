/*
 * Static helpers that list, add, export and remove certificates in a JKS key store file. Each
 * public operation opens the store through loadKeyStore with the given path and password and works
 * on the in-memory KeyStore. For changes, it writes the whole store back to the same file with the
 * same password through writeKeyStore. Listing turns every alias into a KeyStoreModel filled from
 * the certificate's issuer name and expiry date. No state is kept between calls, so each call
 * re-reads the file and sees what earlier calls wrote.
 */
package com.torvolia.myesb.certificates;

import com.torvolia.myesb.certificate.pojo.KeyStoreModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.crypto.codec.Base64;

public class CertificateUtils
{
  private final static Log log = LogFactory.getLog(CertificateUtils.class );
  
  /**
   * Parses the bytes as one X.509 certificate (DER or PEM) and stores it under alias as a
   * trusted-certificate entry, replacing an earlier certificate entry of that alias. KeyStore
   * rejects the call with KeyStoreException if the alias already names a key entry. The store file
   * is rewritten only after parsing succeeds, so bad bytes leave the file untouched.
   */
  public static void addCertificate( String storeLocation, String password, String alias, byte[] bytes ) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException
  {
    KeyStore ks = loadKeyStore( storeLocation, password.toCharArray() );
    InputStream stream = new ByteArrayInputStream(bytes);
    Certificate cert = generateCertificate( "X.509", stream );
    ks.setCertificateEntry( alias, cert );
    writeKeyStore( storeLocation, password.toCharArray(), ks );
    stream.close();
  }
  
  public static void addCertificate( String storeLocation, String password, String alias, String base64 ) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException
  {
    // The text is decoded once. If the decoded bytes are themselves valid Base64, the input was
    // encoded twice and is decoded again. Otherwise the bytes are taken as the certificate itself.
    byte[] cert = Base64.decode( base64.getBytes() );
    if(Base64.isBase64( cert))
    {
    	log.info( "Add base64 encoded certificate");
    	cert = Base64.decode( cert );
    }
    else
    	log.info( "Add binary certificate");
    addCertificate( storeLocation, password, alias, cert );
  }
  
  /**
   * Removes the entry under alias, whether it holds a certificate or a key, then rewrites the
   * store file.
   */
  public static void deleteCertificate( String storeLocation, String password, String alias ) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
  {
    KeyStore ks = loadKeyStore( storeLocation, password.toCharArray() );
    ks.deleteEntry( alias );
    writeKeyStore( storeLocation, password.toCharArray(), ks );
  }
  

  /**
   * Reads a single certificate from the stream using the provider's factory for the given type,
   * such as "X.509".
   */
  private static Certificate generateCertificate(String type, InputStream in) throws CertificateException
  {
     CertificateFactory certFactory = CertificateFactory.getInstance( type );
     return certFactory.generateCertificate( in );
  }
  
  /**
   * Writes the certificate's encoded form (DER for X.509) to the given file, overwriting it. Every
   * failure is caught and printed here, including the null certificate returned for an unknown
   * alias, so the caller gets no result or exception either way.
   */
  public static void getCertificate( String storeLocation, String password, String alias, String file )
  {
	    try 
	    {
	    KeyStore ks = loadKeyStore(storeLocation, password.toCharArray());
	    Certificate cert = ks.getCertificate(alias);
	    byte[] encoded = cert.getEncoded();
	    try (OutputStream os = new FileOutputStream(new File(file))) {
	      os.write( encoded);
	    }
	    }
	 catch( Exception e)
	 	{
		 e.printStackTrace();
	 	}
	 
  }
  
  /**
   * The name fields describe the certificate's issuer, not its subject. Example: an issuer DN
   * "CN=Agent, O=Example, C=NL" is split on commas and then on "=", giving cn "Agent", o "Example"
   * and c "NL". Keys not listed here are skipped. A certificate of another type gives a model with
   * no fields set, not even the alias. An alias without a certificate gets the marker text as its
   * CN.
   */
  private static KeyStoreModel getCertInfo( KeyStore ks, String alias ) throws KeyStoreException
  {
    Certificate cert = ks.getCertificate( alias );
    KeyStoreModel model = new KeyStoreModel();
    if( cert != null )
    {
      log.debug( cert.getType() );
      if( cert.getType().equals( "X.509"))
      {
      X509Certificate xcert = (X509Certificate) cert;
      model.setExpiryDate( xcert.getNotAfter());
      model.setAlias( alias );
      String[] list = xcert.getIssuerDN().getName().split(",");
      for( String s : list )
      {
        String[] t = s.trim().split("=");
  
        if( t[0].equals( "CN"))
          model.setCn( t[1]);
        else if( t[0].equals( "C"))
          model.setC( t[1]);
        else if( t[0].equals( "O"))
          model.setO( t[1]);
        else if( t[0].equals( "ST"))
          model.setSt( t[1]);
        else if( t[0].equals( "EMAILADDRESS"))
          model.setEmail( t[1]);
        else if( t[0].equals( "L"))
          model.setL( t[1]);
      }
      }
    }
    else
    {
      model.setAlias( alias );
      model.setCn("ALIAS DID NOT EXIST");
    }
    
    return model;    
  }
  
  
  /**
   * Returns one model per alias, in the store's enumeration order. Key entries are included too,
   * described by the first certificate of their chain, as KeyStore.getCertificate returns it.
   */
  public static List<KeyStoreModel> getTrustedCertificates( String storeLocation, String password ) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
  {
    List<KeyStoreModel> models = new ArrayList<KeyStoreModel>();
    KeyStore ks = loadKeyStore( storeLocation, password.toCharArray() );
    Enumeration<String> en = ks.aliases();
    while( en.hasMoreElements())
    {
      String alias = en.nextElement();
      log.debug( "Alias:" + alias );
      KeyStoreModel model = getCertInfo( ks, alias);
      models.add( model );
    }
    return models;
  }
  
  /**
   * The file must already exist. A wrong password makes KeyStore.load fail with an IOException.
   */
  private static KeyStore loadKeyStore( String storeLocation, char[] password ) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
  {
    KeyStore ks = KeyStore.getInstance("JKS");
    File certificateFile = new File( storeLocation);
    try (FileInputStream istream = new FileInputStream(certificateFile)) {
      ks.load(istream, password);
    }
    return ks;
  }

  /**
   * Manual check: for the trust store and then the key store, it lists the entries, adds the
   * sample certificate as "test", lists again, deletes "test" and lists a final time, so each
   * second listing should show one extra entry.
   */
  public static void main(String[] args) 
  {
    try
    {
    // TEST
    String storeLocation="C:/Apache/myesb_truststore.jks";
    String keyLocation="C:/Apache/myesb_keystore.jks";
    String password = "<keystore-password>";
    System.out.println( "->TrustStore");
    List<KeyStoreModel> list = CertificateUtils.getTrustedCertificates(storeLocation, password);
    for(KeyStoreModel model : list )
    {
      System.out.println( model.toString());
    }
    String base64 = "MIIDVDCCAxSgAwIBAgIEU00y/TAJBgcqhkjOOAQDMIGFMR4wHAYJKoZIhvcNAQkBFg9pbmZvQG9wZGlvbi5jb20xCzAJBgNVBAYTAk5MMQswCQYDVQQIDAJaSDESMBAGA1UEBwwJR29yaW5jaGVtMQ8wDQYDVQQKDAZPcGRpb24xJDAiBgNVBAMMG2NvbS5vcGRpb24ubXllc2IuTXlFU0JBZ2VudDAeFw0xNDA0MTUxMzI0MTNaFw0zOTA0MDkxMzI0MTNaMIGFMR4wHAYJKoZIhvcNAQkBFg9pbmZvQG9wZGlvbi5jb20xCzAJBgNVBAYTAk5MMQswCQYDVQQIDAJaSDESMBAGA1UEBwwJR29yaW5jaGVtMQ8wDQYDVQQKDAZPcGRpb24xJDAiBgNVBAMMG2NvbS5vcGRpb24ubXllc2IuTXlFU0JBZ2VudDCCAbYwggErBgcqhkjOOAQBMIIBHgKBgQCMY1/EZIX71aJ5R26NPUORHCeHycO4UTb8zrYZJq0KLnwCGyb6p5oiwlHh5oowHpj55btUaJAAey5phSjdkuPFlA3LCf3FTmeG7iObAsPSNy3rLNIL52iDS5Xyo3oEAwFX2r5F8JljDFDdUQ8+geDWZTKUT4bVxRGs9yXhKtYQEwIVAI1aGRqwkBhCQr7uV1xNbtteNb+nAoGAUGVZViyKrk1B+fYHqtoJ9u/YZNRyyHHMhjKBx0jBLNM9tWsM+WpONVnIOTsAQzDOIX8ZDhOecotc0XqkILnMawDHUUw82QNSTEqcKydMSpTMk8I1TWKWjHUBldHkleekKycgGRNgKZjaQ1ZRc4CyN36DciKcEgf8LNRk3R+O0hsDgYQAAoGAXiKm7hNkFpzv0FCtR1fUfbhd3W652dAKu+AjMMlMNZklKTpiTfcLkUf+Yhow5gqYnCT4Yj4Jg5jRN9gQxq6KB1Tt3Q4K7Os/rGuQ61sjNcu9H6HFw8h5a8UnzT3rC6yidlss3A7mG6+VSLB/fQ0KOVZE1rglz6UWZeMLYz/JZsWjEjAQMA4GA1UdDwEB/wQEAwIEsDAJBgcqhkjOOAQDAy8AMCwCFB+B+MP1C+oVcHHcyYEkdKQ6QCX/AhQpXwSPj2ZoGb6DSlBwx7FY/gDsGg==";
    CertificateUtils.addCertificate(storeLocation, password, "test", base64 );
    list = CertificateUtils.getTrustedCertificates(storeLocation, password);
    for(KeyStoreModel model : list )
    {
      System.out.println( model.toString());
    }
    CertificateUtils.deleteCertificate(storeLocation, password, "test" );
    list = CertificateUtils.getTrustedCertificates(storeLocation, password);
    for(KeyStoreModel model : list )
    {
      System.out.println( model.toString());
    }
    System.out.println( "<-TrustStore");
    System.out.println( "->KeyStore");
    list = CertificateUtils.getTrustedCertificates(keyLocation, password);
    for(KeyStoreModel model : list )
    {
      System.out.println( model.toString());
    }
    CertificateUtils.addCertificate(keyLocation, password, "test", base64 );
    list = CertificateUtils.getTrustedCertificates(keyLocation, password);
    for(KeyStoreModel model : list )
    {
      System.out.println( model.toString());
    }
    CertificateUtils.deleteCertificate(keyLocation, password, "test" );
    list = CertificateUtils.getTrustedCertificates(keyLocation, password);
    for(KeyStoreModel model : list )
    {
      System.out.println( model.toString());
    }
    System.out.println( "<-KeyStore");
    }
    catch(Exception e) { e.printStackTrace(); }
    
  }

  /**
   * Truncates and replaces the file with the serialized store. The result is always true, and
   * failures surface only as exceptions.
   */
  private static boolean writeKeyStore( String storeLocation, char[] password, KeyStore ks ) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
  {
    File certificateFile = new File( storeLocation );
    OutputStream ostream = new FileOutputStream(certificateFile);
    ks.store( ostream, password );
    ostream.close();
    return true;
  }
}
