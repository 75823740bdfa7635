package com.welrilio.messenger.mlslab;

/**
 * A server's adoption or certificate answer: the adopted certificate, read strictly and bound to
 * the install request it answers.
 */
public final class FreshTerminalEnvelope {
    private FreshTerminalEnvelope() {}

    public static FreshCertificateCanonical.Parsed parse(String raw, FreshInstallRequest request) {
        FreshCertificateCanonical.Parsed certificate;
        try {
            certificate = FreshCertificateCanonical.parse(raw);
        } catch (RuntimeException error) {
            throw new IllegalStateException("fresh_terminal_response_changed", error);
        }
        request.requireCertificate(certificate);
        return certificate;
    }
}
