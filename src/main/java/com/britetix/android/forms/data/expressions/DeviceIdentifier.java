package com.britetix.android.forms.data.expressions;

import com.britetix.android.forms.FormsApplication;

/**
 * Expression nodes of this class return the identifier of the current device.
 */
public class DeviceIdentifier extends Expression implements Function {

  /** True if this function instance has already been configured. */
  public boolean argsSet;

  /** The device identifier string. */
  public String identifier = FormsApplication.deviceId();

  /**
   * Returns {@code false}.
   *
   * @return false
   */
  @Override
  public boolean deferArgumentParsing() {

    return false;
  }

  /** {@inheritDoc} */
  @Override
  public String getValue() {

    // The identifier is read once when the object is constructed; later calls return that same
    // string.
    return identifier;
  }

  /** Returns {@code true} once the arguments have been set. */
  @Override
  public boolean hasArgs() {

    return argsSet;
  }

  /** {@inheritDoc} */
  @Override
  public boolean hasValue() {

    // The function always returns a value.

    return true;
  }

  /** {@inheritDoc} */
  @Override
  public void setArgs(ExpressionList args, DataModelNode context) {

    // A null or empty argument list is accepted; any argument is rejected before argsSet changes,
    // so a failed call leaves hasArgs false.
    if (args != null && args.itemCount() != 0) {

      throw new IllegalArgumentException("function does not accept arguments");
    }
    argsSet = true;
  }

  /**
   * {@inheritDoc}
   *
   * <p><b>Note:</b> Since this function has no arguments, this method has no effect.
   */
  @Override
  public void substituteNode(DataModelNode candidate, DataModelNode replacement) {

  }

  /**
   * {@inheritDoc}
   *
   * <p><b>Note:</b> Since no arguments can be set, this method has no effect.
   */
  @Override
  public void validate() {

  }
}
