package kr.co.callalin.utility;

import com.callalin.core.util.NXStringUtil;

/**
 * The string helpers under their older name.
 */
public class StringUtil extends NXStringUtil {
}
