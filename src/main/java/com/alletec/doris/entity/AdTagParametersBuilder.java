/*
 * Gathers the 24 ad tag strings through chained setters, each returning this, and hands them to
 * the AdTagParameters constructor in build. A buildCalled flag makes each builder single-use: once
 * build has run, Assertions.checkState rejects any further setter call and any second build. One
 * builder therefore cannot produce two instances or change values after building. Values never set
 * reach the result as null.
 */
package com.alletec.doris.entity;

import com.google.android.exoplayer2.util.Assertions;

/**
 * Builder for {@link AdTagParameters}.
 */
public final class AdTagParametersBuilder {
    /**
     * Staging values for the constructor; each stays null until its setter runs.
     */
    private String iu;
    private String custParams;
    private String sz;
    private String tfcd;
    private String descriptionUrl;
    private String ppid;
    private String ptpl;
    private String ptpln;
    private String ciuSzs;
    private String mpt;
    private String mpv;
    private String npa;
    private String rdid;
    private String idtype;
    private String isLat;
    private String sessionUpdateUrl;
    private String vconp;
    private String vpa;
    private String vpmute;
    private String output;
    private String pp;
    private String msid;
    private String an;
    private String url;

    /**
     * Set by build and never cleared, so it marks the builder as spent.
     */
    private boolean buildCalled;

    /**
     * Assigns null explicitly, though Java already defaults these fields to null. An unset value
     * is passed through to AdTagParameters as null.
     */
    public AdTagParametersBuilder() {
        iu = null;
        custParams = null;
        sz = null;
        tfcd = null;
        descriptionUrl = null;
        ppid = null;
        ptpl = null;
        ptpln = null;
        ciuSzs = null;
        mpt = null;
        mpv = null;
        npa = null;
        rdid = null;
        idtype = null;
        isLat = null;
        sessionUpdateUrl = null;
        vconp = null;
        vpa = null;
        vpmute = null;
        output = null;
        pp = null;
        msid = null;
        an = null;
        url = null;
    }

    /**
     * Each setter first checks buildCalled, then stores the value unvalidated and returns this for
     * chaining. Passing null undoes an earlier set, and calling the same setter twice keeps the
     * last value.
     */
    public AdTagParametersBuilder setIu(String iu) {
        Assertions.checkState(!buildCalled);
        this.iu = iu;
        return this;
    }

    public AdTagParametersBuilder setCustParams(String custParams) {
        Assertions.checkState(!buildCalled);
        this.custParams = custParams;
        return this;
    }

    public AdTagParametersBuilder setSz(String sz) {
        Assertions.checkState(!buildCalled);
        this.sz = sz;
        return this;
    }

    public AdTagParametersBuilder setTfcd(String tfcd) {
        Assertions.checkState(!buildCalled);
        this.tfcd = tfcd;
        return this;
    }

    public AdTagParametersBuilder setDescriptionUrl(String descriptionUrl) {
        Assertions.checkState(!buildCalled);
        this.descriptionUrl = descriptionUrl;
        return this;
    }

    public AdTagParametersBuilder setPpid(String ppid) {
        Assertions.checkState(!buildCalled);
        this.ppid = ppid;
        return this;
    }

    public AdTagParametersBuilder setPtpl(String ptpl) {
        Assertions.checkState(!buildCalled);
        this.ptpl = ptpl;
        return this;
    }

    public AdTagParametersBuilder setPtpln(String ptpln) {
        Assertions.checkState(!buildCalled);
        this.ptpln = ptpln;
        return this;
    }

    public AdTagParametersBuilder setCiuSzs(String ciuSzs) {
        Assertions.checkState(!buildCalled);
        this.ciuSzs = ciuSzs;
        return this;
    }

    public AdTagParametersBuilder setMpt(String mpt) {
        Assertions.checkState(!buildCalled);
        this.mpt = mpt;
        return this;
    }

    public AdTagParametersBuilder setMpv(String mpv) {
        Assertions.checkState(!buildCalled);
        this.mpv = mpv;
        return this;
    }

    public AdTagParametersBuilder setNpa(String npa) {
        Assertions.checkState(!buildCalled);
        this.npa = npa;
        return this;
    }

    public AdTagParametersBuilder setRdid(String rdid) {
        Assertions.checkState(!buildCalled);
        this.rdid = rdid;
        return this;
    }

    public AdTagParametersBuilder setIdtype(String idtype) {
        Assertions.checkState(!buildCalled);
        this.idtype = idtype;
        return this;
    }

    public AdTagParametersBuilder setIsLat(String isLat) {
        Assertions.checkState(!buildCalled);
        this.isLat = isLat;
        return this;
    }

    public AdTagParametersBuilder setSessionUpdateUrl(String sessionUpdateUrl) {
        Assertions.checkState(!buildCalled);
        this.sessionUpdateUrl = sessionUpdateUrl;
        return this;
    }

    public AdTagParametersBuilder setVconp(String vconp) {
        Assertions.checkState(!buildCalled);
        this.vconp = vconp;
        return this;
    }

    public AdTagParametersBuilder setVpa(String vpa) {
        Assertions.checkState(!buildCalled);
        this.vpa = vpa;
        return this;
    }

    public AdTagParametersBuilder setVpmute(String vpmute) {
        Assertions.checkState(!buildCalled);
        this.vpmute = vpmute;
        return this;
    }

    public AdTagParametersBuilder setOutput(String output) {
        Assertions.checkState(!buildCalled);
        this.output = output;
        return this;
    }

    public AdTagParametersBuilder setPp(String pp) {
        Assertions.checkState(!buildCalled);
        this.pp = pp;
        return this;
    }

    public AdTagParametersBuilder setMsid(String msid) {
        Assertions.checkState(!buildCalled);
        this.msid = msid;
        return this;
    }

    public AdTagParametersBuilder setAn(String an) {
        Assertions.checkState(!buildCalled);
        this.an = an;
        return this;
    }

    /**
     * The last setter. Every field here needs a matching setter, a constructor argument, and an
     * equals and hashCode entry in AdTagParameters.
     */
    public AdTagParametersBuilder setUrl(String url) {
        Assertions.checkState(!buildCalled);
        this.url = url;
        return this;
    }

    public AdTagParameters build() {
        // A second build fails here rather than returning another instance.
        Assertions.checkState(!buildCalled);
        // The flag is set before construction, so any later setter call fails even if the caller
        // keeps the builder.
        buildCalled = true;
        // Arguments are positional and all Strings, so this order must match the constructor's
        // parameter order exactly. A swap would compile and silently mix two values.
        return new AdTagParameters(iu,
                custParams,
                sz,
                tfcd,
                descriptionUrl,
                ppid,
                ptpl,
                ptpln,
                ciuSzs,
                mpt,
                mpv,
                npa,
                rdid,
                idtype,
                isLat,
                sessionUpdateUrl,
                vconp,
                vpa,
                vpmute,
                output,
                pp,
                msid,
                an,
                url);
    }
}
