/*
 * Immutable, serializable holder for three non-negative load averages (1, 5 and 15 minutes) that
 * are read back either as raw floats or as two-decimal strings. The `toString`, `hashCode` and
 * `equals` methods all go through the formatted strings, so two instances count as equal when
 * their values round to the same text.
 */
package org.meldevio.verifiercloud.transportable.info.worker;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.concurrent.Immutable;

@Immutable
public class LoadData implements Serializable {

  private static final long serialVersionUID = 7665500079981851458L;

  /**
   * Uses the default locale, so the decimal separator in every string getter follows that locale.
   */
  private static final String FORMAT = "%.2f";

  private final float load1Minute;
  private final float load5Minutes;
  private final float load15Minutes;

  /**
   * All zeros passes the constructor checks, and it equals any real load that formats as 0.00.
   */
  public static LoadData invalidLoadData() {
    return new LoadData(0f, 0f, 0f);
  }

  /**
   * Each check throws IllegalArgumentException on a negative value, and also on NaN, since NaN >=
   * 0 is false.
   */
  public LoadData(float load1Minute, float load5Minutes, float load15Minutes) {
    checkArgument(load1Minute >= 0);
    checkArgument(load5Minutes >= 0);
    checkArgument(load15Minutes >= 0);

    this.load1Minute = load1Minute;
    this.load5Minutes = load5Minutes;
    this.load15Minutes = load15Minutes;
  }

  public String getLoad1MinuteString() {
    return String.format(FORMAT, load1Minute);
  }

  public float getLoad1Minute() {
    return load1Minute;
  }

  public String getLoad5MinutesString() {
    return String.format(FORMAT, load5Minutes);
  }

  public float getLoad5Minutes() {
    return load5Minutes;
  }

  public String getLoad15MinutesString() {
    return String.format(FORMAT, load15Minutes);
  }

  public float getLoad15Minutes() {
    return load15Minutes;
  }

  @Override
  public String toString() {
    return Joiner.on(" ").join(
        getLoad1MinuteString(),
        getLoad5MinutesString(),
        getLoad15MinutesString()
    );
  }

  @Override
  public int hashCode() {
    // Hashes the formatted strings rather than the floats, keeping it consistent with `equals`.
    return Objects.hash(getLoad1MinuteString(), getLoad5MinutesString(), getLoad15MinutesString());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    LoadData that = (LoadData) obj;

    // Compares rounded text, so 0.504f and 0.499f both give "0.50" and are equal here.
    return
        this.getLoad1MinuteString().equals(that.getLoad1MinuteString()) &&
            this.getLoad5MinutesString().equals(that.getLoad5MinutesString()) &&
            this.getLoad15MinutesString().equals(that.getLoad15MinutesString())
        ;
  }
}
