package com.pelrero.iptv.zappa.common;

/**
 * Work that ProcessorThread calls on each pass.
 */
public interface IWorkerItem {

	void doProcess(Long now);

	void setProcessor(ProcessorThread processor);
}
