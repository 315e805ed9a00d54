package com.entitys;

import java.io.Serializable;

/**
 * Request body type of the quick-pay card call kj_personal_user in RetrofitService. No code
 * calls that endpoint or builds this type, so it carries no fields.
 */
public class SysDealerKj implements Serializable {

    private static final long serialVersionUID = 1L;
}
