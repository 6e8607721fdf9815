package com.callalin.core.session.model;

import java.util.List;

/**
 * One term of service as the server lists it. isAgree is 0 for undecided, 1 for agreed and 2 for
 * declined; optional is 1 for an optional term. pTermsID names the parent term (0 for none) and
 * cTermsID the child terms.
 */
public class NXToyTerm {
    public int termID;
    public String title;
    public int optional;
    public int isAgree;
    public int pTermsID;
    public List<Integer> cTermsID;
}
