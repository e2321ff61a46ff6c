package com.lanvadex.breeze.batch;

import com.lanvadex.breeze.model.Action;

import java.util.HashMap;
import java.util.Map;

/** A due action as the batch handles it: the action, its details by name and its target's language. */
public class BatchAction {

	public final Action m_action;
	/**
	 * Empty at construction. Callers fill it.
	 */
	public final Map<String, String> m_details = new HashMap<>();
	public final String m_language;

	public BatchAction(Action a_oAction, String a_sLanguage) {
		m_action = a_oAction;
		m_language = a_sLanguage;
	}

	public Action getAction() {
		return m_action;
	}
}
