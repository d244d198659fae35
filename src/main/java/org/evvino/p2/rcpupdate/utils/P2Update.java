/*
 * Checks a p2 repository for updates to the running product and installs them, and reads the
 * product's version from a remote repository or from the install location. checkForUpdates(url)
 * first deletes jars in the install location that no running bundle matches. It then runs
 * doCheckForUpdates in a cancellable progress dialog on a worker thread, and that method borrows
 * the provisioning agent service, resolves and runs an UpdateOperation, and records success in
 * isUpdated. The agent's repository managers are shared state: a non-empty url and
 * getRemoteVersion both replace every known repository with the given one, and a later call with
 * an empty url then uses it.
 */
package org.evvino.p2.rcpupdate.utils;

import com.evratia.util.FileHandler;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Iterator;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.ArtifactKeyQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.evvino.p2.rcpupdate.utils.plugin.Activator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class P2Update {

	private static final Logger log = Logger.getLogger(P2Update.class);
	/**
	 * Only ever set to true, by doCheckForUpdates, and never reset, so after one successful update
	 * every later checkForUpdates call on this instance also returns true.
	 */
	private boolean isUpdated = false;

	public P2Update() {
		super();
	}

	/**
	 * dialog.run(true, true, ...) forks the work to a separate thread and lets the user cancel,
	 * yet blocks here until the work ends. isUpdated is therefore read only after
	 * doCheckForUpdates has finished. Stale jars are deleted before the check, not after it.
	 */
	public boolean checkForUpdates(final String url) {
		try {
			deleteOldBundles();
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(null);
			dialog.run(true, true, new IRunnableWithProgress() {
				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					doCheckForUpdates(new AccumulatingProgressMonitor(monitor, Display.getDefault()), url);
				}
			});
		} catch (InvocationTargetException e) {
			log.error(e);
		} catch (InterruptedException e) {
			log.error(e);
		}catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}

		return isUpdated;
	}

	/**
	 * Only a status that is neither "nothing to update" nor ERROR sets isUpdated, so OK, INFO and
	 * WARNING all count as an update. A cancel arrives as OperationCanceledException, which the
	 * catch logs, and isUpdated is left unchanged.
	 */
	private void doCheckForUpdates(final IProgressMonitor monitor, String url) {
		BundleContext context = Activator.getDefault().getBundle().getBundleContext();
		ServiceReference reference = context.getServiceReference(IProvisioningAgent.SERVICE_NAME);
		if (reference == null) {
			log.fatal("doCheckForUpdates: reference == null");
			Activator.log(new Status(IStatus.ERROR, "org.evvino.p2.rcpupdate.utils", "No provisioning agent found.  This application is not set up for updates."));
			return;
		}
		// The early return above comes before getService, so only the paths past here need the
		// ungetService in finally, which also runs on the nothing-to-update return.
		IProvisioningAgent agent = (IProvisioningAgent) context.getService(reference);
		try {
			IStatus updateStatus = checkForUpdates(agent, monitor, url);
			Activator.log(updateStatus);
			log.info("updateStatus.getMessage(): "+updateStatus.getMessage());
			log.info("updateStatus.getSeverity(): "+updateStatus.getSeverity());
			log.info("updateStatus: "+updateStatus);
			if (updateStatus.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
				log.info("UpdateOperation.STATUS_NOTHING_TO_UPDATE");
				return;
			}
			if (updateStatus.getSeverity() != IStatus.ERROR){
				log.info("Updated successfully");
				isUpdated = true;
			}else{
				log.error("updateStatus.getSeverity() == IStatus.ERROR: "+updateStatus.getMessage());
			}
		} catch (Exception e){
			log.error(e);
		}finally {
			// Release the agent service
			context.ungetService(reference);
		}
	}

	/**
	 * Does the actual p2 work, while the caller owns the agent and releases it. Cancelling during
	 * resolution or during the job throws OperationCanceledException instead of returning a CANCEL
	 * status.
	 */
	IStatus checkForUpdates(IProvisioningAgent agent, IProgressMonitor monitor, String url) throws OperationCanceledException {
		ProvisioningSession session = new ProvisioningSession(agent);

        // An empty url leaves the agent's known repositories as they are. Otherwise metadata
        // repositories are replaced first, then artifact repositories. A failure in either step,
        // such as a null manager or an invalid URI, is logged, and the update still runs against
        // whatever repositories are known at that point.
        if (!"".equals(url)) {
        	try {
            	IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
            	IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager)agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
				if ( metadataManager == null ){
					log.fatal("metadataManager==null");
            	}
				if ( artifactManager == null ){
					log.fatal("artifactManager==null");
            	}
            	addMetadataRepository(metadataManager, new URI(url));
            	addArtifactRepository(artifactManager, new URI(url));
        	} catch (Exception e){
				log.error(e);
        	}
		}

		// the default update operation looks for updates to the currently
		// running profile, using the default profile root marker. To change
		// which installable units are being updated, use the more detailed
		// constructors.
		UpdateOperation operation = new UpdateOperation(session);

		// create a job for the update operation
		SubMonitor sub = SubMonitor.convert(monitor, "Checking for application updates...", 200);
		// Of the 200 ticks, 100 go to resolving and 100 to running the job.
		IStatus status = operation.resolveModal(sub.newChild(100));
		log.info("profileID: "+operation.getProfileId());
		// check if nothing to update first otherwise you will get the message :  An error occurred.  See the error log for more details.
		if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) return status;
		if (status.getSeverity() == IStatus.CANCEL)
			throw new OperationCanceledException();

		// An ERROR from resolution skips the job entirely and is returned after monitor.done().
		if (status.getSeverity() != IStatus.ERROR) {
			ProvisioningJob job = operation.getProvisioningJob(monitor);

			// this operation was unable to create a job because the current profile doesn't appear to support provisioning.
			if (job == null) {
				log.info("ProvisioningJob could not be created - does this application support p2 software installation?");
				return new Status(IStatus.ERROR, "org.evvino.p2.rcpupdate.utils", "ProvisioningJob could not be created - does this application support p2 software installation?");
			}


			// this is a good place to inform the user about existing updates.
			// TODO use operation.getPossibleUpdates() to learn about updates.


			// launch the update job
			status = job.runModal(sub.newChild(100));
			log.info("status = job.runModal(sub.newChild(100)); "+status.getCode()+","+status.getMessage()+","+status.getSeverity()+","+status);
			// Any status from the job other than a cancel, including ERROR, is returned as it is
			// for doCheckForUpdates to classify.
			if (status.getSeverity() == IStatus.CANCEL)
				throw new OperationCanceledException();
			// should inspect the status for more details and warn or ignore
		}

		// The early returns and the cancellations leave before this point, so only the two paths
		// that fall through mark the monitor done.
		monitor.done();
		return status;
	}

	/**
	 * Returns the highest version of the running product found at url, or "" when nothing is
	 * found, no agent exists or anything fails. It first looks for installable units whose id
	 * equals the product id, and only if none match does it look at feature artifact keys.
	 * Afterwards url is the only metadata and artifact repository the agent knows.
	 */
	public String getRemoteVersion(String url) {
		String version = "";
		try {
			BundleContext context = Activator.getDefault().getBundle().getBundleContext();
			ServiceReference reference = context.getServiceReference(IProvisioningAgent.SERVICE_NAME);
			if (reference == null) {
				Activator.log(new Status(IStatus.ERROR, "org.evvino.p2.rcpupdate.utils", "No provisioning agent found.  This application is not set up for updates."));
				log.info("No provisioning agent found.  This application is not set up for updates.");
				return "";
			}
			URI uri = new URI(url);
			log.info(uri.toString());
			IProvisioningAgent agent = (IProvisioningAgent)context.getService(reference);
			try {
				IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager)agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
				if ( metadataManager == null
				){
					log.info("manager==null");
				}else{
					addMetadataRepository(metadataManager, uri);

					IQueryResult<IInstallableUnit> r = metadataManager.query(QueryUtil.ALL_UNITS, new NullProgressMonitor());
					if (r != null){
						log.info("Platform.getProduct().getId(): "+Platform.getProduct().getId());
						for (Iterator<IInstallableUnit> it=r.iterator(); it.hasNext();) {
							IInstallableUnit unit = it.next();
							log.info("Remote Unit ID: "+unit.getId() + " " +unit.getVersion());
							// Starting from "", the first match is always taken and later ones
							// must be higher versions.
							if (Platform.getProduct().getId().equals(unit.getId()) && ("".equals(version) || Version.create(version).compareTo(unit.getVersion())<0)){
								version = unit.getVersion().toString();
							}
			            }
					}
				}
			}catch (Exception e){
				log.error(e);
			}
			// A failed metadata query still falls through to the artifact lookup, because the
			// inner catch swallows it. Both ways out release the agent service.
			if (!"".equals(version)) {
				context.ungetService(reference);
				return version;
			}

			// remote version==null from IRepositoryManager<IInstallableUnit>
			// try IRepositoryManager <IArtifactKey>
			try {
				IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager)agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
				// addArtifactRepository removes every known repository, this one included, and
				// adds the uri back, so the manager ends with the uri as its only repository.
				artifactManager.addRepository(uri);
				addArtifactRepository(artifactManager, uri);
				IQueryResult<IArtifactKey> akResult = artifactManager.query(ArtifactKeyQuery.ALL_KEYS, new NullProgressMonitor());
				if (!akResult.isEmpty()) {
					Iterator<IArtifactKey> akIterator = akResult.iterator();
					while (akIterator.hasNext()) {
						IArtifactKey aKey = akIterator.next();
						// Only feature artifacts count, and their id only needs to start with the
						// symbolic name of the bundle that defines the product. For a bundle
						// "p.app", a feature id "p.app.feature" matches.
						if ("org.eclipse.update.feature".equals(aKey.getClassifier()) && aKey.getId().startsWith(Platform.getProduct().getDefiningBundle().getSymbolicName())){
							if ("".equals(version) || Version.create(version).compareTo(aKey.getVersion())<0){
								version = aKey.getVersion().toString();
							}
						}
					}
				}
			}catch (Exception e){
				log.error(e);
			}
			context.ungetService(reference);
		}catch (Exception e) {
			log.error(e);
		}
		return version;
	}
	/**
	 * This uses the same two-step lookup as getRemoteVersion, but against the install location's
	 * repositories alone, which leaves the repositories the agent knows as they are. Any exception
	 * but a missing metadata repository ends the lookup and returns what was found so far.
	 */
	public String getLocalVersion() {
		String version = "";
		try {
			BundleContext context = Activator.getDefault().getBundle().getBundleContext();
			ServiceReference reference = context.getServiceReference(IProvisioningAgent.SERVICE_NAME);
			if (reference == null) {
				Activator.log(new Status(IStatus.ERROR, "org.evvino.p2.rcpupdate.utils", "No provisioning agent found.  This application is not set up for updates."));
				log.info("No provisioning agent found.  This application is not set up for updates.");
				return "";
			}
			// The install location URL is path-encoded before the URI is built, so a space becomes
			// %20 instead of making new URI throw, e.g. "/My App/" becomes "/My%20App/".
			URI uri = new URI(URIUtil.encodePath(Platform.getInstallLocation().getURL().toString()));
			log.info("getLocalVersion(): "+uri.toString());
			IProvisioningAgent agent = (IProvisioningAgent)context.getService(reference);
			try {
				IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager)agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
				if ( metadataManager == null
				){
					log.info("manager==null");
				}else{
					// The install location's repository is loaded on its own, so the repositories the
					// agent knows stay for a later checkForUpdates with an empty url.
					IQueryResult<IInstallableUnit> r = null;
					try {
						// A missing or unreadable repository throws ProvisionException, which is
						// only logged. r then stays null and the artifact lookup below runs.
						r = metadataManager.loadRepository(uri, new NullProgressMonitor()).query(QueryUtil.ALL_UNITS, new NullProgressMonitor());
					} catch (ProvisionException e) {
						log.info("getLocalVersion(): "+e.getMessage());
					}
					if (r != null){
						for (Iterator<IInstallableUnit> it=r.iterator(); it.hasNext();) {
							IInstallableUnit unit = it.next();
							log.info("getLocalVersion(): "+unit.getId() + " " +unit.getVersion());
							if (Platform.getProduct().getId().equals(unit.getId()) && ("".equals(version) || Version.create(version).compareTo(unit.getVersion())<0)){
								version = unit.getVersion().toString();
							}
			            }
					}
				}
				// Returning here still runs the finally that releases the agent.
				if (!"".equals(version)) return version;

				// local version==null from IRepositoryManager<IInstallableUnit>
				// try IRepositoryManager <IArtifactKey>
				IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager)agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
				IQueryResult<IArtifactKey> akResult = artifactManager.loadRepository(uri, new NullProgressMonitor()).query(ArtifactKeyQuery.ALL_KEYS, new NullProgressMonitor());
				if (!akResult.isEmpty()) {
					Iterator<IArtifactKey> akIterator = akResult.iterator();
					while (akIterator.hasNext()) {
						IArtifactKey aKey = akIterator.next();
						if ("org.eclipse.update.feature".equals(aKey.getClassifier()) && aKey.getId().startsWith(Platform.getProduct().getDefiningBundle().getSymbolicName())){
							if ("".equals(version) || Version.create(version).compareTo(aKey.getVersion())<0){
								version = aKey.getVersion().toString();
							}
						}
					}
				}
			} finally {
				// Release the agent service
				context.ungetService(reference);
			}
		}catch (Exception e) {
			log.error(e);
		}
		return version;
	}

	/**
	 * Deletes every jar directly in the install location whose name matches no installed bundle's
	 * symbolicName_version.jar. For example, bundle a.b at 1.2.0 keeps a.b_1.2.0.jar. Only the
	 * install location itself is listed, not its subfolders, and FileHandler strips the "file:"
	 * prefix of its URL.
	 */
	private void deleteOldBundles(){
		try {
			File[] fList = FileHandler.getFileList(Platform.getInstallLocation().getURL().toString(), "*.jar");
			String bundleName = "";
			if ( fList != null ){
		        for ( File file : fList )   {
		        	boolean isUsing = false;
					// The full bundle list is fetched again for each jar, and one name match is
					// enough to keep the file.
					for (Bundle bundle : Platform.getProduct().getDefiningBundle().getBundleContext().getBundles()) {
						bundleName = bundle.getSymbolicName()+"_"+bundle.getVersion()+".jar";
						if ( file.getName().equals(bundleName) ){
							isUsing = true;
							break;
						}
					}
		            if ( !isUsing )	{
						log.info("xXXXXXXXXXXXX Delete: "+file.getName()+" xXXXXXXXXXXXX");
		            	FileHandler.getFile(file.getPath()).delete();
		            }
				}
			}
		}catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * After this the given URI is the only repository the manager knows, so the update search
	 * cannot draw on any other source.
	 */
	private void addMetadataRepository(IMetadataRepositoryManager manager, URI update) {
	    URI[] rList = manager.getKnownRepositories(IMetadataRepositoryManager.REPOSITORIES_ALL);
        for (URI rUri : rList) {
        	manager.removeRepository(rUri);
        	log.info("MetadataRepository removed: "+rUri);
        }
		manager.addRepository(update);
	}

	/**
	 * Same replacement for the artifact repositories, from which the bundles are downloaded.
	 */
	private void addArtifactRepository(IArtifactRepositoryManager manager, URI update) {
        URI[] rList = manager.getKnownRepositories(IArtifactRepositoryManager.REPOSITORIES_ALL);
        for (URI rUri : rList) {
        	manager.removeRepository(rUri);
        	log.info("ArtifactRepository removed: "+rUri);
        }
		manager.addRepository(update);
	}
	/**
	 * syncExec runs the dialog on the UI thread and blocks the calling thread until the user
	 * closes it, so it can be called from the worker thread of checkForUpdates.
	 */
	private void msg (final String msg){
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Auto-update: ", msg);
			}
		});
	}
}
