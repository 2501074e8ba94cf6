/*
 * Keeps an in-memory list of SdkFile objects behind one lock and mirrors changes to the
 * CoreInterface storage. Lookups scan that list by definition identifier, file name or file id,
 * and throw FILE_NOT_FOUND when nothing matches instead of returning null. State-changing methods
 * first check the deployed state, then resolve the stored instance through equals and set a flag
 * on it. They then write every dirty file through saveChangedFiles and, for activation changes,
 * notify storage if it reports ready. addFile merges incoming records and branches on their
 * deployed state, listFilesByState reads from storage rather than the list, and reloadFiles
 * replaces the list with storage's copy.
 */
package app.file.manager;

import telmerex.sdk.api.model.FileInfo;
import app.common.error.CoreInterface;
import app.common.error.CoreUtils;
import app.common.error.ErrorException;
import app.common.error.ResultCode;
import app.config.SettingLevel;
import app.plugin.message.FileId;
import app.plugin.message.SdkStatus;
import app.plugin.request.DeployState;
import app.plugin.request.FileDefinitionId;
import app.plugin.request.FileName;
import app.plugin.request.ProtocolVersion;
import app.plugin.request.SdkFile;
import app.plugin.request.SessionRequest;
import app.record.CardRecord;
import app.record.RecordRequest;
import app.status.CardInfoFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileManager {
    /**
     * Every persisting call goes through this store; its ErrorException failures are rewrapped as
     * FileManagerException carrying the same status.
     */
    private CoreInterface storage;
    /**
     * Read and changed only under lock; findFile and saveChangedFiles take no lock themselves and
     * are called only from methods that already hold it.
     */
    private ArrayList<SdkFile> files;
    /**
     * Final, so reloadFiles can swap the files reference while every method keeps synchronizing on
     * the same monitor.
     */
    private final Object lock;

    public FileManager(CoreInterface storage) {
        this.storage = storage;
        this.files = new ArrayList<>();
        this.lock = new Object();
    }

    private void clearFiles() {
        synchronized (lock) {
            files.clear();
        }
    }

    /**
     * Passes only for deployed or request_remove; any other state, null included, throws
     * WRONG_FILE_STATE with that state in the message.
     */
    private void requireRemovableState(SdkFile file) throws FileManagerException {
        if (file.getDeployedState() == DeployState.deployed) return;
        if (file.getDeployedState() == DeployState.request_remove) return;

        String msg = "Wrong state " + file.getDeployedState();
        SdkStatus status = CoreUtils.createError(ResultCode.WRONG_FILE_STATE, msg);
        throw new FileManagerException(status);
    }

    /**
     * Same check as requireRemovableState but also accepts deploy_in_progress, so deactivation is
     * allowed while a deploy is still running.
     */
    private void requireReadyState(SdkFile file) throws FileManagerException {
        if (file.getDeployedState() == DeployState.deployed) return;
        if (file.getDeployedState() == DeployState.deploy_in_progress) return;
        if (file.getDeployedState() == DeployState.request_remove) return;

        String msg = "Wrong state " + file.getDeployedState();
        SdkStatus status = CoreUtils.createError(ResultCode.WRONG_FILE_STATE, msg);
        throw new FileManagerException(status);
    }

    /**
     * Returns the stored instance equal to the argument, not the argument itself, so flags set on
     * the result land on the object saveChangedFiles later writes. An IndexOutOfBoundsException
     * from get is rewrapped as GENERAL_ERROR.
     */
    private SdkFile findFile(SdkFile file) throws FileManagerException {
        try {
            int fileId = files.indexOf(file);
            if (fileId == -1) {
                String msg = "File not found " + file;
                SdkStatus status = CoreUtils.createError(ResultCode.FILE_NOT_FOUND, msg);
                throw new FileManagerException(status);
            }
            return files.get(fileId);
        } catch (IndexOutOfBoundsException e) {
            SdkStatus status = CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new FileManagerException(status);
        }
    }

    /**
     * Writes every file whose consumeDirty reports a change. One failed write does not stop the
     * rest; the last failure is thrown once all are written.
     */
    private void saveChangedFiles() throws FileManagerException {
        ErrorException failure = null;
        // The caller must hold lock, since this loop iterates files without taking it.
        for (final SdkFile file : files) {
            if (file.consumeDirty()) {
                try {
                    storage.addCard(file);
                } catch (ErrorException e) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw new FileManagerException(failure.getError());
        }
    }

    /**
     * Returns the first file whose definition identifier has the same project id and an equal
     * definition name; files with no definition identifier are skipped.
     */
    public SdkFile findByDefinitionIdentifier(FileDefinitionId fileDefId) throws FileManagerException {
        synchronized (lock) {
            for (SdkFile file : files) {
                FileDefinitionId defId = file.getFileDefinitionIdentifier();
                if (defId == null) continue;
                if (fileDefId.getProjectId() == defId.getProjectId()) {
                    if (!fileDefId.getFileDefinitionName().equals(defId.getFileDefinitionName()))
                        continue;
                } else {
                    continue;
                }
                return file;
            }

            String msg = "File for file definition identifier " + fileDefId + " not found.";
            SdkStatus status = CoreUtils.createError(ResultCode.FILE_NOT_FOUND, msg);
            throw new FileManagerException(status);
        }
    }

    /**
     * Same scan as findByDefinitionIdentifier, but the file id arrays are compared by content with
     * Arrays.equals, so two distinct arrays holding the same bytes match.
     */
    public SdkFile findByFileName(FileName fileName) throws FileManagerException {
        synchronized (lock) {
            for (SdkFile file : files) {
                FileName flName = file.getFileIdentifier();
                if (flName == null) continue;
                if (fileName.getProjectId() == flName.getProjectId()) {
                    if (!Arrays.equals(fileName.getFileId(), flName.getFileId()))
                        continue;
                } else {
                    continue;
                }
                return file;
            }
            String msg = "File for file name " + fileName + " not found.";
            SdkStatus status = CoreUtils.createError(ResultCode.FILE_NOT_FOUND, msg);
            throw new FileManagerException(status);
        }
    }

    /**
     * Files without an identifier are skipped, but one that reports hasFileIdentifier and then
     * returns a null identifier ends the whole search with FILE_NOT_FOUND instead of being
     * skipped.
     */
    public SdkFile findActiveByName(FileId fId) throws FileManagerException {
        synchronized (lock) {

            for (SdkFile sdkFile : files) {
                if (!sdkFile.hasFileIdentifier()) continue;
                FileName flName = sdkFile.getFileIdentifier();

                if (flName == null) {
                    String msg = "File not found";
                    SdkStatus status = CoreUtils.createError(ResultCode.FILE_NOT_FOUND, msg);
                    throw new FileManagerException(status);
                }


                if (fId.getProjectId() == flName.getProjectId()) {

                    if (Arrays.equals(fId.getFileId(), flName.getFileId())) {
                        return sdkFile;
                    }
                }
            }


            String msg = "File for filename " + fId + " not found.";
            SdkStatus status = CoreUtils.createError(ResultCode.FILE_NOT_FOUND, msg);
            throw new FileManagerException(status);
        }
    }

    /**
     * Reads storage.listCards, not the in-memory list, and keeps only files in exactly the
     * requested state, so the result can be empty.
     */
    public List<FileInfo> listFilesByState(DeployState deployedState) throws FileManagerException {
        synchronized (lock) {
            try {
                List<SdkFile> sdkFileList = storage.listCards();
                ArrayList<FileInfo> fileInfoList = new ArrayList<>(sdkFileList.size());

                for (SdkFile sdkFile : sdkFileList) {
                    if (sdkFile.getDeployedState() != deployedState) continue;
                    fileInfoList.add(CardInfoFactory.toFileInfo(sdkFile));
                }
                return fileInfoList;

            } catch (ErrorException error) {
                throw new FileManagerException(error.getError());
            }
        }
    }

    /**
     * Empties only the in-memory list; storage is not touched.
     */
    public void clear() {
        clearFiles();
    }

    /**
     * Order matters: the state check runs on the argument, the flag is set on the stored instance,
     * dirty files are written, and only then is storage asked to activate the card. A failure in
     * saveChangedFiles stops before activateCard is reached.
     */
    public void activateFile(SdkFile file) throws FileManagerException {
        synchronized (lock) {
            try {
                requireRemovableState(file);
                SdkFile sdkFile = findFile(file);
                sdkFile.setActive(true);
                saveChangedFiles();
                if (storage.isReady()) {
                    storage.activateCard(sdkFile);
                }

            } catch (ErrorException error) {
                throw new FileManagerException(error.getError());
            }
        }
    }

    public void applyDefaultSetting(SdkFile defaultFile, SettingLevel setting, boolean isDefault) throws FileManagerException {
        synchronized (lock) {
            // This check guards both branches, so a file in any state other than deployed or
            // request_remove can neither gain nor lose a default flag.
            requireRemovableState(defaultFile);
            // With isDefault the chosen flag moves to defaultFile. GLOBAL_DEFAULT clears it on every
            // other file, while PROJECT_DEFAULT clears it only on files with the same file id.
            if (isDefault) {
                switch (setting) {
                    case GLOBAL_DEFAULT:
                        for (final SdkFile file : files) {
                            // Matching uses equals, so defaultFile need not be the stored instance
                            // for the flag to move.
                            if (file.equals(defaultFile)) {
                                file.setGlobalDefault(true);
                            } else {
                                if (file.isGlobalDefault()) file.setGlobalDefault(false);
                            }
                        }
                        break;

                    case PROJECT_DEFAULT:
                        for (final SdkFile file : files) {
                            if (file.equals(defaultFile)) {
                                file.setProjectDefault(true);
                            } else {
                                if (file.getFileId() == defaultFile.getFileId())
                                    file.setProjectDefault(false);
                            }
                        }
                        break;
                    default:
                        break;
                }

            } else {
                // Without isDefault, the flag is cleared on the stored instance. A file missing from
                // the list throws FILE_NOT_FOUND.
                SdkFile f = findFile(defaultFile);
                switch (setting) {
                    case GLOBAL_DEFAULT:
                        f.setGlobalDefault(false);
                        break;
                    case PROJECT_DEFAULT:
                        f.setProjectDefault(false);
                        break;
                    default:
                        break;
                }
            }
            // Also runs for settings other than the two handled ones; no flag changes then, yet
            // files already dirty are still written.
            saveChangedFiles();
        }
    }

    public void deactivateFile(SdkFile file, boolean skipStateCheck) throws FileManagerException {
        synchronized (lock) {
            try {
                // A file that is being removed skips the state check.
                if (!skipStateCheck) {
                    requireReadyState(file);
                }
                // As in activateFile, the flag goes on the stored instance, dirty files are saved,
                // and storage.activateCard then receives the now inactive file if storage is
                // ready.
                SdkFile f = findFile(file);
                f.setActive(false);
                saveChangedFiles();

                if (storage.isReady()) {
                    storage.activateCard(f);
                }

            } catch (ErrorException ee) {
                throw new FileManagerException(ee.getError());
            }
        }
    }

    public void addFile(RecordRequest fileInfo) throws FileManagerException {
        synchronized (lock) {
            try {
                // Conversion may throw SessionRequest, which the catch below turns into
                // FileManagerException with the same status.
                SdkFile added = SdkFile.fromFileInfo(fileInfo);

                // Records for any other target plugin are rejected before the list or storage is
                // touched.
                if (added.getTargetPlugin() != ProtocolVersion.PL1) {
                    String msg = "Invalid Target Plugin " + added.getTargetPlugin();
                    SdkStatus status = CoreUtils.createError(ResultCode.WRONG_PARAMETER, msg);
                    throw new FileManagerException(status);
                }

                final boolean alreadyAdded;
                final SdkFile file;
                // Presence is decided by equals, so a record equal to a stored file updates that
                // file rather than adding a second entry.
                if (!files.contains(added)) {
                    storage.unlockCard(added);
                    files.add(added);

                    alreadyAdded = false;
                    file = added;
                } else {
                    alreadyAdded = true;
                    file = findFile(added);
                }

                // A known file takes over the incoming data, a new one is marked as changed
                if (alreadyAdded) {
                    file.updateFrom(added);
                } else {
                    file.setChanged(true);
                }

                // Branches on the stored file's state after the merge. For removed, indexOf(added)
                // finds the same entry as file, because a new file is added itself and a known one
                // was found by equals.
                switch (file.getDeployedState()) {
                    case remove_in_progress:
                        storage.selectCard(file);
                        if (file.isActive()) {
                            storage.deactivateFile(file, true);
                        }
                        break;
                    // Clearing this mark makes a valid deployed file show up again in
                    // getPendingFiles.
                    case deployed:
                        if (file.isMissingSeData()) {
                            file.setMissingSeData(false);
                        }
                        break;
                    case removed:
                        if (file.isActive()) {
                            storage.deactivateFile(file, true);
                        }
                        storage.deleteCard(file);
                        int pos = files.indexOf(added);
                        files.remove(pos);
                        break;
                    default: {
                        break;
                    }
                }

                // A removed file is already out of the list here, so it skips unlockCard, but if
                // changed it still reaches storage.removeCard below.
                if (file.getDeployedState() != DeployState.removed && file.isChanged()) {
                    storage.unlockCard(file);
                }
                if (file.isChanged()) {
                    storage.removeCard(file);
                }
            } catch (SessionRequest error) {
                throw new FileManagerException(error.getError());
            } catch (ErrorException error) {
                throw new FileManagerException(error.getError());
            }
        }
    }

    /**
     * Returns a new list so callers can iterate without the lock, though the SdkFile elements are
     * the shared instances.
     */
    public List<SdkFile> getFiles() {
        synchronized (lock) {
            return new ArrayList<>(files);
        }
    }

    /**
     * Keeps files that pass isFileValid and lack the isMissingSeData mark; markRemovable sets that
     * mark, so a file it touched drops out until addFile sees it deployed.
     */
    public List<SdkFile> getPendingFiles() {
        synchronized (lock) {
            List<SdkFile> sdkFileList;
            sdkFileList = new ArrayList<>(files.size());

            for (SdkFile file : files) {
                if (!file.isFileValid()) continue;
                if (file.isMissingSeData()) continue;

                sdkFileList.add(file);
            }

            return sdkFileList;
        }
    }

    /**
     * The first conversion that throws SessionRequest aborts the call; no partial list is
     * returned.
     */
    public List<CardRecord> getFileInfos() throws FileManagerException {
        synchronized (lock) {
            List<CardRecord> sdkFileList;
            sdkFileList = new ArrayList<>(files.size());
            try {
                for (SdkFile file : files) {
                    sdkFileList.add(SdkFile.toSdkFileInfo(file));
                }
            } catch (SessionRequest error) {
                throw new FileManagerException(error.getError());
            }
            return sdkFileList;
        }
    }

    /**
     * Sets the mark on the stored instance and unlocks it in storage directly, without going
     * through saveChangedFiles.
     */
    public void markRemovable(SdkFile file) throws FileManagerException {
        synchronized (lock) {
            try {
                SdkFile f = findFile(file);
                f.setMissingSeData(true);
                storage.unlockCard(f);
            } catch (ErrorException error) {
                throw new FileManagerException(error.getError());
            }
        }
    }

    /**
     * Acts on the argument itself, with no lock, no findFile lookup and no storage write.
     */
    public void refreshFile(SdkFile file) {
        file.clearDefaultFlags();
    }

    /**
     * The list is replaced only after getAllCards returns, so on failure the old list stays in
     * place.
     */
    public void reloadFiles() throws FileManagerException {
        synchronized (lock) {
            try {
                files = storage.getAllCards();
            } catch (ErrorException e) {
                throw new FileManagerException(e.getError());
            }
        }
    }

}
