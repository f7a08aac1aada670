package com.nordelor.coolsms.coolsmscom;

import com.nordelor.coolsms.modules.lang.widget.LangService;

/**
 * Base of the app's services: a Service in the language chosen in the settings.
 */
public abstract class BasicService extends LangService {
}
