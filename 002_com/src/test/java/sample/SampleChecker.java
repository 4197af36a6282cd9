package sample;

import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.IConfigurableChecker;
import com.torberel.config.fwk.InvalidCheckConfigException;

/** The checker that the sample's config class names: it refuses the title "refused". */
public class SampleChecker implements IConfigurableChecker {

	public void check(IConfigurable configurable) throws InvalidCheckConfigException {
		if ("refused".equals(configurable.getPropertyValue("title"))) {
			throw new InvalidCheckConfigException("title refused by the checker");
		}
	}
}
