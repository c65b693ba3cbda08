package com.sap.security.saml2.cfg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Test helper: copies the sample configuration and its keystore into a folder and points the
 * system property saml2.cfg.file at the copy, so tests may write to it.
 */
public final class SampleConfiguration {
    private SampleConfiguration() {
    }

    public static File install(File folder) throws IOException {
        for (String name : new String[] { "saml2.cfg", "saml2.p12" }) {
            InputStream in = SampleConfiguration.class.getResourceAsStream("/saml2-sample/" + name);
            try {
                Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
            }
        }
        File file = new File(folder, "saml2.cfg");
        System.setProperty("saml2.cfg.file", file.getPath());
        return file;
    }
}
