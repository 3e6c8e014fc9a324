/*
 * Holds the license text format settings in one lazily created instance: key/value separator,
 * comment prefix, date pattern, signature key and version prefix. LicenseParser and PropertyMap
 * read them through getInstance. The setters are private, so outside this class the values can
 * change only through the package-visible fields or the public dateFormat field.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class ProductInfo {

    private static String HEADER_KEY = "Header";
    private static String CREATE_DATE_KEY = "CreateDate";
    private static ProductInfo productInfo;

    /**
     * Creates the instance on first call and returns that same instance afterwards.
     */
    public static ProductInfo getInstance() {
        if (productInfo == null) {
            productInfo = new ProductInfo();
        }
        return productInfo;
    }

    String separator = "->";
    String commentPrefix = "# ";
    /**
     * Used by LicenseParser to read dates and by PropertyMap.writeValue to write them, so changing
     * it alters both what is parsed and the bytes produced for signing.
     */
    public String dateFormat = "dd.MM.yyyy";
    String signatureKey = "Signature";
    String versionPrefix = "Ver.";

    private ProductInfo() {
    }

    final String getSeparator() {
        return separator;
    }

    private void setSeparator(String separator) {
        this.separator = separator;
    }

    final String getDateFormat() {
        return dateFormat;
    }

    private void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    final String getCommentPrefix() {
        return commentPrefix;
    }

    private void setCommentPrefix(String commentPrefix) {
        this.commentPrefix = commentPrefix;
    }

    final String getSignatureKey() {
        return signatureKey;
    }

    private void setSignatureKey(String signatureKey) {
        this.signatureKey = signatureKey;
    }

    final String getVersionPrefix() {
        return versionPrefix;
    }

    private void setVersionPrefix(String versionPrefix) {
        this.versionPrefix = versionPrefix;
    }
}
