/*
 * Holds one set of ad tag values as 24 nullable strings, each with a getter and a setter.
 * Instances come from the package-private constructor, which AdTagParametersBuilder.build calls;
 * after that, the setters can still change any field. equals and hashCode both cover every field,
 * with null treated as a value of its own, so two instances match only when all 24 strings match.
 */
package com.alletec.doris.entity;

import com.google.android.exoplayer2.util.Util;

/**
 * Video ad's parameters.
 */
public class AdTagParameters {
    /**
     * Every field is optional: null means the value was never set on the builder or was set to
     * null later.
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
    /**
     * url is the last field in the constructor, equals and hashCode. A new field must be added to
     * all three and to the builder together, or equal-looking instances will compare or hash
     * differently.
     */
    private String url;

    /**
     * Package-private, so code outside this package must go through AdTagParametersBuilder. All 24
     * parameters are Strings, so a caller that swaps two arguments still compiles; the builder's
     * call must keep this exact order.
     */
    AdTagParameters(String iu,
                    String custParams,
                    String sz,
                    String tfcd,
                    String descriptionUrl,
                    String ppid,
                    String ptpl,
                    String ptpln,
                    String ciuSzs,
                    String mpt,
                    String mpv,
                    String npa,
                    String rdid,
                    String idtype,
                    String isLat,
                    String sessionUpdateUrl,
                    String vconp,
                    String vpa,
                    String vpmute,
                    String output,
                    String pp,
                    String msid,
                    String an,
                    String url) {
        // Stores each argument as given, without any check; null stays null.
        this.iu = iu;
        this.custParams = custParams;
        this.sz = sz;
        this.tfcd = tfcd;
        this.descriptionUrl = descriptionUrl;
        this.ppid = ppid;
        this.ptpl = ptpl;
        this.ptpln = ptpln;
        this.ciuSzs = ciuSzs;
        this.mpt = mpt;
        this.mpv = mpv;
        this.npa = npa;
        this.rdid = rdid;
        this.idtype = idtype;
        this.isLat = isLat;
        this.sessionUpdateUrl = sessionUpdateUrl;
        this.vconp = vconp;
        this.vpa = vpa;
        this.vpmute = vpmute;
        this.output = output;
        this.pp = pp;
        this.msid = msid;
        this.an = an;
        this.url = url;
    }

    /**
     * The plain accessors that follow neither validate nor normalise, so each setter accepts null
     * or any string.
     */
    public String getIu() {
        return iu;
    }

    /**
     * Changing any field changes equals and hashCode. An instance must therefore not be mutated
     * while it is a HashMap key or a HashSet member, or lookups will miss it.
     */
    public void setIu(String iu) {
        this.iu = iu;
    }

    public String getCustParams() {
        return custParams;
    }

    public void setCustParams(String custParams) {
        this.custParams = custParams;
    }

    public String getSz() {
        return sz;
    }

    public void setSz(String sz) {
        this.sz = sz;
    }

    public String getTfcd() {
        return tfcd;
    }

    public void setTfcd(String tfcd) {
        this.tfcd = tfcd;
    }

    public String getDescriptionUrl() {
        return descriptionUrl;
    }

    public void setDescriptionUrl(String descriptionUrl) {
        this.descriptionUrl = descriptionUrl;
    }

    public String getPpid() {
        return ppid;
    }

    public void setPpid(String ppid) {
        this.ppid = ppid;
    }

    public String getPtpl() {
        return ptpl;
    }

    public void setPtpl(String ptpl) {
        this.ptpl = ptpl;
    }

    public String getPtpln() {
        return ptpln;
    }

    public void setPtpln(String ptpln) {
        this.ptpln = ptpln;
    }

    public String getCiuSzs() {
        return ciuSzs;
    }

    public void setCiuSzs(String ciuSzs) {
        this.ciuSzs = ciuSzs;
    }

    public String getMpt() {
        return mpt;
    }

    public void setMpt(String mpt) {
        this.mpt = mpt;
    }

    public String getMpv() {
        return mpv;
    }

    public void setMpv(String mpv) {
        this.mpv = mpv;
    }

    public String getNpa() {
        return npa;
    }

    public void setNpa(String npa) {
        this.npa = npa;
    }

    public String getRdid() {
        return rdid;
    }

    public void setRdid(String rdid) {
        this.rdid = rdid;
    }

    public String getIdtype() {
        return idtype;
    }

    public void setIdtype(String idtype) {
        this.idtype = idtype;
    }

    public String getIsLat() {
        return isLat;
    }

    public void setIsLat(String isLat) {
        this.isLat = isLat;
    }

    public String getSessionUpdateUrl() {
        return sessionUpdateUrl;
    }

    public void setSessionUpdateUrl(String sessionUpdateUrl) {
        this.sessionUpdateUrl = sessionUpdateUrl;
    }

    public String getVconp() {
        return vconp;
    }

    public void setVconp(String vconp) {
        this.vconp = vconp;
    }

    public String getVpa() {
        return vpa;
    }

    public void setVpa(String vpa) {
        this.vpa = vpa;
    }

    public String getVpmute() {
        return vpmute;
    }

    public void setVpmute(String vpmute) {
        this.vpmute = vpmute;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public String getPp() {
        return pp;
    }

    public void setPp(String pp) {
        this.pp = pp;
    }

    public String getMsid() {
        return msid;
    }

    public void setMsid(String msid) {
        this.msid = msid;
    }

    public String getAn() {
        return an;
    }

    public void setAn(String an) {
        this.an = an;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity shortcut: an instance always equals itself, even when fields are null.
        if (this == obj) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(obj instanceof AdTagParameters)) {
            return false;
        }
        AdTagParameters other = (AdTagParameters) obj;
        // Util.areEqual treats two nulls as equal and null against non-null as unequal. The &&
        // chain stops at the first differing field, in declaration order.
        return Util.areEqual(iu, other.iu)
                && Util.areEqual(custParams, other.custParams)
                && Util.areEqual(sz, other.sz)
                && Util.areEqual(tfcd, other.tfcd)
                && Util.areEqual(descriptionUrl, other.descriptionUrl)
                && Util.areEqual(ppid, other.ppid)
                && Util.areEqual(ptpl, other.ptpl)
                && Util.areEqual(ptpln, other.ptpln)
                && Util.areEqual(ciuSzs, other.ciuSzs)
                && Util.areEqual(mpt, other.mpt)
                && Util.areEqual(mpv, other.mpv)
                && Util.areEqual(npa, other.npa)
                && Util.areEqual(rdid, other.rdid)
                && Util.areEqual(idtype, other.idtype)
                && Util.areEqual(isLat, other.isLat)
                && Util.areEqual(sessionUpdateUrl, other.sessionUpdateUrl)
                && Util.areEqual(vconp, other.vconp)
                && Util.areEqual(vpa, other.vpa)
                && Util.areEqual(vpmute, other.vpmute)
                && Util.areEqual(output, other.output)
                && Util.areEqual(pp, other.pp)
                && Util.areEqual(msid, other.msid)
                && Util.areEqual(an, other.an)
                && Util.areEqual(url, other.url);
    }

    @Override
    public int hashCode() {
        // Seeds with iu's hash, or 0 when it is null, mirroring equals, which treats two nulls as
        // equal.
        int result = iu != null ? iu.hashCode() : 0;
        // Each step multiplies by 31 and adds the next field's hash, so field order matters.
        // Example: with only url = "a" set, every earlier step stays 0 and the result is 97. With
        // only an = "a", the an step gives 97 and the url step turns it into 97 * 31 = 3007.
        result = 31 * result + (custParams != null ? custParams.hashCode() : 0);
        result = 31 * result + (sz != null ? sz.hashCode() : 0);
        result = 31 * result + (tfcd != null ? tfcd.hashCode() : 0);
        result = 31 * result + (descriptionUrl != null ? descriptionUrl.hashCode() : 0);
        result = 31 * result + (ppid != null ? ppid.hashCode() : 0);
        result = 31 * result + (ptpl != null ? ptpl.hashCode() : 0);
        result = 31 * result + (ptpln != null ? ptpln.hashCode() : 0);
        result = 31 * result + (ciuSzs != null ? ciuSzs.hashCode() : 0);
        result = 31 * result + (mpt != null ? mpt.hashCode() : 0);
        result = 31 * result + (mpv != null ? mpv.hashCode() : 0);
        result = 31 * result + (npa != null ? npa.hashCode() : 0);
        result = 31 * result + (rdid != null ? rdid.hashCode() : 0);
        result = 31 * result + (idtype != null ? idtype.hashCode() : 0);
        result = 31 * result + (isLat != null ? isLat.hashCode() : 0);
        result = 31 * result + (sessionUpdateUrl != null ? sessionUpdateUrl.hashCode() : 0);
        result = 31 * result + (vconp != null ? vconp.hashCode() : 0);
        result = 31 * result + (vpa != null ? vpa.hashCode() : 0);
        result = 31 * result + (vpmute != null ? vpmute.hashCode() : 0);
        result = 31 * result + (output != null ? output.hashCode() : 0);
        result = 31 * result + (pp != null ? pp.hashCode() : 0);
        result = 31 * result + (msid != null ? msid.hashCode() : 0);
        result = 31 * result + (an != null ? an.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        // Int overflow in these steps wraps around. The arithmetic is deterministic, so equal
        // instances still get equal hashes.
        return result;
    }
}
