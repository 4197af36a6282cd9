/*
 * Wraps a configuration archive's bytes into an in-memory zip deployment archive. generateSDA
 * derives a key counter from the current time and an optional bundled manifest, then takes the
 * date part of it. It writes five entries in a fixed order: the main manifest, the vendor
 * manifest, the deploy descriptor, the application XML naming the archive entry, and the archive
 * itself. The private writers all write into the open zip entry and flush without closing, since
 * closing a wrapping writer would close the zip stream before the remaining entries are written.
 */
package com.torberel.config.service.impexp;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SDAGenerator {

   /**
    * Written both into the vendor manifest's softwaretype attribute and into the deploy
    * descriptor's SoftwareType element, so the two stay in step.
    */
   static final String SOFTWARE_TYPE = "J2EE";

   /**
    * File name written to the deployfile attribute; it matches the last part of
    * DEPLOY_DESCRIPTOR_ENTRY_NAME.
    */
   static final String DEPLOY_FIEL = "j2ee-dd.xml";

   static final String SYNTHETIC = "synthetic";

   static final String MANIFEST_ENTRY_NAME = "META-INF/MANIFEST.MF";

   static final String SAP_MANIFEST_ENTRY_NAME = "META-INF/SAP_MANIFEST.MF";

   static final String DEPLOY_DESCRIPTOR_ENTRY_NAME = "META-INF/j2ee-dd.xml";

   static final String APPLICATION_XML_ENTRY_NAME = "META-INF/application-j2ee-engine.xml";

   static final String CONFI_ARCHIVE_EXTENSION = ".configarchive";

   public static ByteArrayOutputStream generateSDA(byte[] configArchiveByteArray, String configArchiveName) throws IOException
   {
      // The 65536 is only the starting buffer size; the buffer grows for larger archives.
      final ByteArrayOutputStream stream = new ByteArrayOutputStream(65536);
      ZipOutputStream zos = new ZipOutputStream(stream);

      String keyCounter = generateKeyCounter();
      String keyName;

      // Normalises the name so keyName never has the extension and the entry name always has it.
      // "foo.configarchive" gives keyName "foo" with the entry name unchanged, while "foo" gives
      // keyName "foo" and entry "foo.configarchive".
      if (configArchiveName.endsWith(CONFI_ARCHIVE_EXTENSION))
         keyName = configArchiveName.substring(0, configArchiveName.length() - CONFI_ARCHIVE_EXTENSION.length());
      else {
         keyName = configArchiveName;
         configArchiveName = configArchiveName + CONFI_ARCHIVE_EXTENSION;
      }

      final String date = extractDate(keyCounter);
      // For a key counter of the form major.minor.yyyyMMddHHmmss.0000, date is the 14-digit
      // timestamp, and jarVersion keeps its first eight digits (the day) followed by ".1000".
      final String jarVersion = date.substring(0, 8) + ".1000";

      // write the main manifest
      zos.putNextEntry(new ZipEntry(MANIFEST_ENTRY_NAME));
      writeManifest(zos, keyCounter);
      zos.closeEntry();

      // write the SAP manifest
      zos.putNextEntry(new ZipEntry(SAP_MANIFEST_ENTRY_NAME));
      writeSAPManifest(zos, jarVersion, keyCounter, keyName, date);
      zos.closeEntry();

      // write the deploy decriptor
      zos.putNextEntry(new ZipEntry(DEPLOY_DESCRIPTOR_ENTRY_NAME));
      writeDeployDescriptor(zos);
      zos.closeEntry();

      // write the application meta data
      zos.putNextEntry(new ZipEntry(APPLICATION_XML_ENTRY_NAME));
      // Receives the normalised name, so the entry-name in the XML matches the entry written next.
      writeApplicationJ2eeEngineXML(zos, configArchiveName);
      zos.closeEntry();

      // write the archive itself
      zos.putNextEntry(new ZipEntry(configArchiveName));
      zos.write(configArchiveByteArray);
      zos.closeEntry();

      // close the zip
      zos.close();

      // The zip was closed above, which writes its central directory, so the returned buffer holds
      // a complete archive.
      return stream;
   }

   /**
    * @param out the stream to write the manifest to.
    * @throws IOException
    */
   private static void writeManifest(final ZipOutputStream out, final String keyCounter) throws IOException
   {
      final Manifest manifest = new Manifest();
      final Attributes attribs = manifest.getMainAttributes();

      attribs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
      attribs.put(Attributes.Name.SPECIFICATION_TITLE, "tc/km/config/cf");
      attribs.put(Attributes.Name.IMPLEMENTATION_TITLE, "tc/km/config/cf");
      attribs.put(Attributes.Name.SPECIFICATION_VENDOR, "SAP AG");
      attribs.put(Attributes.Name.IMPLEMENTATION_VENDOR_ID, "sap.com");
      // Uses the full key counter, the same value as the vendor manifest's keycounter attribute.
      attribs.put(Attributes.Name.IMPLEMENTATION_VERSION, keyCounter);
      attribs.put(Attributes.Name.IMPLEMENTATION_VENDOR, "SAP");

      manifest.write(out);
   }

   /**
    * method writes the sap manifest file to an output stream
    * 
    * @param out the stream to write to
    * @param jarVersion the current jar version - use in some of the attributes
    * @param keyCounter the current keycounter - use in some of the attributes
    * @param keyName the keyname - use in some of the attributes
    * @throws IOException when there is problem writing to the stream
    */
   private static void writeSAPManifest(final ZipOutputStream out, final String jarVersion, final String keyCounter, final String keyName, final String date) throws IOException
   {
      final Manifest manifest = new Manifest();
      final Attributes attribs = manifest.getMainAttributes();

      attribs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
      attribs.putValue("Ext-SDM-SDA-Comp-Version", "1");
      attribs.putValue("softwaretype", SOFTWARE_TYPE);
      attribs.putValue("JarSAP-Standalone-Version", jarVersion);
      attribs.putValue("JarSAPProcessing-Version", jarVersion);
      attribs.putValue("deployfile", DEPLOY_FIEL);
      attribs.putValue("csncomponent", "EP-KM-FWK-CF");
      attribs.putValue("JarSAP-Version", jarVersion);
      attribs.putValue("keyname", keyName);
      attribs.putValue("keyvendor", "sap.com");
      attribs.putValue("keylocation", "SAP AG");
      attribs.putValue("keycounter", keyCounter);
      // keyName, keyCounter and date appear both as separate attributes and inside this element,
      // all taken from the single key counter generated in generateSDA.
      attribs.putValue("componentelement", getComponentElement(keyName, keyCounter, date));
      attribs.putValue("dependencies", "<dependency  Implementation-Title=\"tc/km/config/srv\" Implementation-Vendor-Id=\"sap.com\" />");
      attribs.putValue("dependencylist", "<dependency  keyname=\"tc/km/config/srv\" keyvendor=\"sap.com\" />");
      attribs.putValue("JarSL-Version", jarVersion);
      attribs.putValue("compress", "true");

      manifest.write(out);
   }

   private static void writeDeployDescriptor(final ZipOutputStream out) throws IOException
   {
      // Uses the platform default charset, unlike the UTF-8 writer for the application XML; the
      // text written here is plain ASCII.
      final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out), 150);
      writer.write("<?xml version=\"1.0\" ?>");
      writer.newLine();

      writer.newLine();
      writer.write("<SDA>");
      writer.newLine();

      writer.write("  <SoftwareType>");
      writer.write(SOFTWARE_TYPE);
      writer.write("</SoftwareType>");
      writer.newLine();

      writer.write("  <engine-deployment-descriptor version=\"2.0\"/>");
      writer.newLine();

      writer.write("</SDA>");
      writer.flush();
   }

   private static void writeApplicationJ2eeEngineXML(final ZipOutputStream out, final String archiveName) throws IOException
   {
      final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"), 600);

      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
      writer.newLine();

      writer.write("<!DOCTYPE application-j2ee-engine SYSTEM \"application-j2ee-engine.dtd\">");
      writer.newLine();

      writer.write("<application-j2ee-engine>");
      writer.newLine();

      writer.write("  <provider-name>sap.com</provider-name>");
      writer.newLine();

      writer.write("  <fail-over-enable mode=\"disable\"/>");
      writer.newLine();

      writer.write("  <modules-additional>");
      writer.newLine();

      writer.write("    <module>");
      writer.newLine();

      writer.write("      <entry-name>");
      writer.write(archiveName);
      writer.write("</entry-name>");
      writer.newLine();

      writer.write("      <container-type>ConfigFwkContainer</container-type>");
      writer.newLine();

      writer.write("    </module>");
      writer.newLine();

      writer.write("  </modules-additional>");
      writer.newLine();

      writer.write("</application-j2ee-engine>");
      writer.newLine();

      writer.flush();
   }

   /**
    * Builds the one-line componentelement value. The date goes into updateversion as "LB-"
    * followed by the 14-digit timestamp, and SYNTHETIC fills both scname and projectname.
    */
   private static String getComponentElement(String keyName, String keyCounter, String date)
   {
      final StringBuilder builder = new StringBuilder(500);

      builder.append("<componentelement  name=\"");
      builder.append(keyName);
      builder.append("\" vendor=\"sap.com\" componenttype=\"DC\" subsystem=\"NO_SUBSYS\" location=\"SAP AG\" counter=\"");
      builder.append(keyCounter);
      builder.append("\" scvendor=\"sap.com\" scname=\"");
      builder.append(SYNTHETIC);
      builder.append("\" deltaversion=\"F\" updateversion=\"LB-");
      builder.append(date);
      builder.append("\" componentprovider=\"SAP AG\" projectname=\"");
      builder.append(SYNTHETIC);
      builder.append("\"/>");

      return builder.toString();

   }

   /**
    * Returns the text between the second dot and the last dot, which for
    * major.minor.yyyyMMddHHmmss.0000 is the timestamp. It relies on major and minor holding no
    * dots, which generateKeyCounter ensures by cutting them at dots.
    */
   private static String extractDate(String keyCounter)
   {
      final int index1 = keyCounter.lastIndexOf('.');
      int index2 = keyCounter.indexOf('.');

      index2 = keyCounter.indexOf('.', index2 + 1);

      return keyCounter.substring(index2 + 1, index1);
   }

   private static String generateKeyCounter() throws IOException
   {
      // Read once, so every part of the timestamp comes from the same instant.
      final long time = System.currentTimeMillis();

      String majorVersion = "7";
      String minorVersion = "1100";

      // The name has no leading slash, so it is looked up relative to this class's package. If a
      // manifest is found there, the first two dot-separated parts of its Implementation-Version
      // replace the default major and minor versions; for example, "7.50.3" gives major "7" and
      // minor "50".
      InputStream stream = SDAGenerator.class.getResourceAsStream(MANIFEST_ENTRY_NAME);
      if (stream != null) {
         final Manifest manifest = new Manifest(stream);
         stream.close();
         final String implVersion = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
         // The version must contain at least two dots; with fewer, indexOf returns -1 and
         // substring throws.
         final int index1 = implVersion.indexOf('.');
         majorVersion = implVersion.substring(0, index1);
         final int index2 = implVersion.indexOf('.', index1+1);
         minorVersion = implVersion.substring(index1+1, index2);
      }

      final Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(time);

      final StringBuilder builder = new StringBuilder(30);
      builder.append(majorVersion);
      builder.append('.');
      builder.append(minorVersion);
      builder.append('.');
      // The year, followed by month, day, hour, minute and second each padded to two digits,
      // yields the 14-digit timestamp that extractDate later cuts out.
      builder.append(cal.get(Calendar.YEAR));
      // Calendar.MONTH is zero-based
      appendDate(cal.get(Calendar.MONTH) + 1, builder);
      appendDate(cal.get(Calendar.DAY_OF_MONTH), builder);
      appendDate(cal.get(Calendar.HOUR_OF_DAY), builder);
      appendDate(cal.get(Calendar.MINUTE), builder);
      appendDate(cal.get(Calendar.SECOND), builder);
      builder.append('.');
      builder.append("0000");

      return builder.toString();
   }

   /**
    * Left-pads to two digits: 5 becomes "05", while 12 stays "12".
    */
   private static void appendDate(final int value, final StringBuilder builder)
   {
      if (value <  10)
         builder.append(0);
      builder.append(value);
   }
}
