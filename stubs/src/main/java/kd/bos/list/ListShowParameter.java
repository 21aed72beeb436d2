package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Host stand-in: what a list form is opened with: multi-select or not, and its filter.
 */
public class ListShowParameter extends FormShowParameter {

	private boolean multiSelect;
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}
}
