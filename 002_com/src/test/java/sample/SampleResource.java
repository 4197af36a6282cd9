package sample;

import com.torberel.config.fwk.IConfigResource;
import com.torberel.config.fwk.IConfigResourceContext;

/** The resource that the sample plugin's header names as "resource.demo". */
public class SampleResource implements IConfigResource {

	public IConfigResourceContext context;

	public void setContext(IConfigResourceContext context) {
		this.context = context;
	}
}
