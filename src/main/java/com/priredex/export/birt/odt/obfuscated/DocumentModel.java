/*
 * Plain mutable holder of document properties: public fields with no checks, read directly by the
 * part writers.
 */
package com.priredex.export.birt.odt.obfuscated;

import java.util.Date;

/**
 * The document properties written to the meta, core and app parts. Dates start as the time the
 * document is made; the keyword list starts empty, as meta.xml writes one element per entry.
 */
public final class DocumentModel {

    public String title;
    public String description;
    public String keywords = "";
    public String subject;
    public String initialCreator;
    public String creator;
    public String lastModifiedBy;
    public Date creationDate = new Date();
    /**
     * date and printDate share the creationDate instance, so changing that Date in place changes
     * all three, while assigning a new creationDate leaves them as they were.
     */
    public Date date = creationDate;
    public Date printDate = creationDate;
    public String application;
    public String appVersion;
    public String company;
    public String manager;
    public String template;
    public boolean linksUpToDate;
}
