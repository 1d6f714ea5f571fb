/*
 * Builds a Strategy by reflection from a fully qualified class name, using the class's public
 * no-argument constructor. It returns null when the object is not a Strategy, or when loading,
 * constructor lookup or construction throws; the exception is logged. SpecificTestCycleStrategy
 * has only a two-argument constructor, so it cannot be built this way.
 */
package com.zalviria.synapse.service.impl;

import com.zalviria.synapse.service.Strategy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

public class StrategyFactory {
	
	private static final Logger log = Logger.getLogger(StrategyFactory.class);

	public static Strategy createStrategy(String strategyClassName) {
		try {
            Class<?> strategyClass = Class.forName(strategyClassName);
            Constructor<?> constructor = strategyClass.getConstructor();
            Object object = constructor.newInstance();
			if(!(object instanceof Strategy)){
				return null;
			}
			return (Strategy)object;

		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		return null;
	}
}
