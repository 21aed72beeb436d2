package kd.bos.form;

import kd.bos.list.ListShowParameter;

/**
 * Host stand-in: builds the show parameters of standard forms.
 */
public class ShowFormHelper {

	/** The parameter of the list of an entity; the picker style and "show used" switches are not kept. */
	public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style,
			boolean isShowUsed) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId(formId);
		parameter.setMultiSelect(isMultiSelect);
		return parameter;
	}
}
