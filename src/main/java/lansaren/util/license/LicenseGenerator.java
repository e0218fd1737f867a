/*
 * Turns a license request properties file into one zip holding an offline license XML for each
 * requested product. run reads the -in and -out paths and calls generate. generate checks the
 * QuantServer and QuantOffice flags and calls generateLicense for each flag set to yes.
 * generateLicense loads the license, marks it offline and passes it to addLicenseToZip, which
 * marshals it to a temp file and copies it into the shared ZipOutputStream. The stream is opened
 * lazily by whichever product comes first and is closed once in generate's finally block.
 */
package lansaren.util.license;

import lansaren.util.cmdline.DefaultApplication;
import lansaren.util.io.BasicIOUtil;
import lansaren.util.io.IOUtil;
import lansaren.util.lang.Util;
import lansaren.util.license.xml.XLicense;
import lansaren.util.xml.JAXBContextFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class LicenseGenerator extends DefaultApplication {
    public static final String            SERIAL_PROP_NAME = "serial";
    public static final String            DATE_PROP_NAME = "date";
    public static final String            VERSION_PROP_NAME = "version";
    public static final String            FINGERPRINT_PROP_NAME = "fingerprint";
    public static final String            NUMBER_PROCESSORS_PROP_NAME = "numberProcessors";
    public static final String            QO_PROP_NAME = "qo.inst";
    public static final String            QS_PROP_NAME = "qs.inst";
    public static final String            AFFIRMATIVE = "yes";
    public static final String            NEGATIVE = "no";
    public static final String            QUANT_OFFICE = "QuantOffice";
    public static final String            QUANT_SERVER = "QuantServer";
    public static final String            RTMATH = "RTMath";
    public static final String            UHF_PRODUCT_KEY = "UHF_PRODUCT";
    public static final String            UHF = "UHF";
    public static final String            QS_PATH = QUANT_SERVER + ".license.xml";
    public static final String            QO_PATH = "quantoffice.license.xml";
    public static final String            UHF_PATH = UHF + ".license.xml";

    /**
     * Both products write into the same ZipOutputStream, so when both are requested one archive
     * holds two entries, QS_PATH and QO_PATH.
     */
    public static void        generate (Properties properties, File out)
        throws IOException, LicenseException, JAXBException, InterruptedException
    {
        // The stream stays null until a product is requested, so if neither flag is yes, no output
        // file is opened.
        ZipOutputStream zos = null;
        try {

            String serial = properties.getProperty(SERIAL_PROP_NAME);
            String version = properties.getProperty(VERSION_PROP_NAME);
            String installationTime = properties.getProperty(DATE_PROP_NAME);
            String fingerPrint = properties.getProperty(FINGERPRINT_PROP_NAME);
            String numberProcessors = properties.getProperty(NUMBER_PROCESSORS_PROP_NAME);
            String qsInstProperty = properties.getProperty(QS_PROP_NAME);
            String qoInstProperty = properties.getProperty(QO_PROP_NAME);

            // The constant is on the left, so a missing property (null) counts as not requested,
            // and "YES" or "Yes" also match.
            if(AFFIRMATIVE.equalsIgnoreCase(qsInstProperty)) {
                if (zos == null)
                    zos = new ZipOutputStream(new BufferedOutputStream (new FileOutputStream(out)));
                generateLicense(zos, serial, installationTime, version, fingerPrint, numberProcessors, QUANT_SERVER, QS_PATH);
            }

            if(AFFIRMATIVE.equalsIgnoreCase(qoInstProperty)) {
                // QuantOffice licenses use only the major.minor part, for example "5.3.16" becomes
                // "5.3". The version must therefore be non-null and have at least two
                // dot-separated parts.
                String[] versionParts = version.split("\\.");
                String qoVersion = versionParts[0] + "." + versionParts[1];
                if (zos == null)
                    zos = new ZipOutputStream(new BufferedOutputStream (new FileOutputStream(out)));
                generateLicense(zos, serial, installationTime, qoVersion, fingerPrint, numberProcessors, QUANT_OFFICE, QO_PATH);
            }
        } finally {
            // This runs even when a license load throws, so the zip is finished with whatever
            // entries were already written.
            Util.close(zos);
        }
    }

    protected LicenseGenerator (String[] args) {
        super (args);
    }

    public static void generateLicense(ZipOutputStream zos, String serial, String installationTime,
        String version, String fingerPrint, String numberProcessors, String productName, String path)
        throws JAXBException, IOException, InterruptedException, LicenseException
    {
        XLicense license = LicenseClient.loadLicense(serial, productName, installationTime, version, fingerPrint, numberProcessors, null);
        // The offline flag is set before marshalling, so the XML written to the zip carries it.
        license.setOffline(true);
        addLicenseToZip(license, zos, path);
    }

    @Override
    protected void            run () throws Throwable {
        // Without arguments, the request is read from license.request.properties and the output
        // goes to license.zip, both relative to the working directory.
        String in = getArgValue ("-in", "license.request.properties");
        File f = new File(in);
        Properties properties = IOUtil.readPropsFromFile(f);
        // A null result from readPropsFromFile is reported as a missing file, with its absolute
        // path in the message.
        if (properties == null)
            throw new RuntimeException("Can not find '" + f.getAbsolutePath() + "' file");
        File out = new File (getArgValue("-out", "license.zip"));
        generate(properties, out);
        System.out.println("Done.");
        // Ends the JVM explicitly after a successful run.
        System.exit(0);
    }

    private static void addLicenseToZip(XLicense xLicense, ZipOutputStream zos, String path) throws JAXBException, IOException, InterruptedException {
        File temporaryLicenseFile = null;
        try {
            JAXBContext jc = JAXBContextFactory.newInstance("lansaren.util.license.xml");
            Marshaller marshaller = jc.createMarshaller();
            // The license is marshalled to a temp file because addFileToZip copies from a File
            // rather than from a stream.
            temporaryLicenseFile = File.createTempFile("tmp","tmp");
            try (FileOutputStream os = new FileOutputStream(temporaryLicenseFile)) {
                marshaller.marshal(xLicense, os);
            }
            // path becomes the entry name inside the archive, such as QS_PATH or QO_PATH.
            BasicIOUtil.addFileToZip(temporaryLicenseFile, zos, path);
            temporaryLicenseFile.delete();
            System.out.println("'" + path + "' has been added to zip.");
        } finally {
            // The delete is repeated here so the temp file is also removed when marshalling or
            // zipping throws; on success this second delete finds nothing.
            if (temporaryLicenseFile != null)
                temporaryLicenseFile.delete();
        }
    }

    public static void main (String[] args) throws Throwable {
        new LicenseGenerator(args).run();
    }
}
