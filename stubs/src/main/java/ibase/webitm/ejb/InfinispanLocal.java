// Stand-in for the host platform's form cache interface; the stand-in host runs with no cache.
package ibase.webitm.ejb;

public interface InfinispanLocal {

	void clearFormDataCache(String objName);
}
