/*
 * Holds a non-negative amount of energy as whole millijoules. The static factories scale other
 * units into that count, and the to methods divide it back down.
 */
package org.meldevio.verifiercloud.transportable.units.energy;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.concurrent.Immutable;

@Immutable
public class Energy implements Serializable{

	private static final long serialVersionUID = 3L;
	private final long milliJoule;
	
	private Energy(long milliJoule){
		Preconditions.checkArgument(milliJoule>=0, "Energy must be >0, but is %s", milliJoule);
		this.milliJoule = milliJoule;
	}
	
	public static Energy milliJoule(long milliJoule){
		return new Energy(milliJoule);
	}
	
	public static Energy joule(long joule){
		// One joule is 1000 mJ, so joule(3) stores 3000.
		return milliJoule(1000*joule);
	}
	
	public static Energy kiloJoule(long kiloJoule){
		return joule(1000*kiloJoule);
	}
	
	public static Energy milliWattSecond(long milliWattSecond){
		return milliJoule(milliWattSecond);
	}
	
	public static Energy wattSecond(long wattSecond){
		return joule(wattSecond);
	}
	
	public static Energy wattHour(long wattHour){
		// One watt-hour is 3600 J, so wattHour(2) gives 7200 J, stored as 7,200,000 mJ.
		return joule(3600*wattHour);
	}
	
	
	public long toMilliJoule(){
		return this.milliJoule;
	}
	
	public long toJoule(){
		// Integer division truncates: 2999 mJ gives 2 J, which toString then shows as "2 J".
		return toMilliJoule()/1000;
	}
	
	public long toKiloJoule(){
		return toJoule()/1000;
	}
	
	@Override
	public String toString() {
		return this.toJoule()+" J";
	}

}
