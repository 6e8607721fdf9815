/*
 * Builds one request that saves the user's answers to a batch of terms, turning each term into a
 * small map and tagging the batch with the terms API version from the common preferences.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.session.model.NXToyTerm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.callalin.npaccount.auth.result.NXToyTermResult;

/**
 * POST to /sdk/saveTermsOfAgree.nx with each term's id and agreement state (1 agreed, 2 declined);
 * the answer lists the terms as saved. Both directions use the NPSN crypto type.
 */
public class NXToySaveTermsOfAgreeRequest extends NXToyBoltRequest {

	public NXToySaveTermsOfAgreeRequest(List<NXToyTerm> terms) {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/saveTermsOfAgree.nx");

		this.encryptType = NXToyCryptoType.NPSN;
		this.decryptType = NXToyCryptoType.NPSN;

		setRequestHeader();
		// Each term becomes one map holding only its id and agreement state, so other term fields
		// are not sent; for example, two terms produce a two-element list in the same order as the
		// input.
		List<HashMap<String, Object>> agreements = new ArrayList<>();
		// An empty list sends an empty "terms" array, and a null list throws NullPointerException
		// in this for-each.
		for (NXToyTerm term : terms) {
			HashMap<String, Object> agreement = new HashMap<>();
			agreement.put("termID", term.termID);
			agreement.put("isAgree", term.isAgree);
			agreements.add(agreement);
		}
		HashMap<String, Object> bodyArguments = new HashMap<>();
		// The version is read once, while the request is built, so a later change in the
		// preferences does not affect this request.
		bodyArguments.put("termsApiVer", NXToyCommonPreferenceController.getInstance().getTermsApiVer());
		bodyArguments.put("terms", agreements);
		setMessageBody(bodyArguments);
		setResultClass(NXToyTermResult.class);
	}
}
