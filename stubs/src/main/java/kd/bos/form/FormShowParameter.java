package kd.bos.form;

/**
 * Host stand-in: what a view is asked to show.
 */
public class FormShowParameter {
}
