package standin.logging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the logging service, whose client library can't be had here. It keeps the
 * registered variables and hierarchy nodes in memory, for as long as the program runs, and
 * refuses what the service would refuse with an IllegalArgumentException.
 */
public class InMemoryLoggingService {

    private record Definition(String unit, String description) {
    }

    private record Node(String name, String description, Set<String> variableNames) {
    }

    private final Map<String, Definition> variables = new HashMap<>();
    private final Map<String, Node> nodes = new HashMap<>();

    public synchronized void registerVariable(String name, String unit, String description) {
        if (variables.containsKey(name)) {
            throw new IllegalArgumentException("Variable " + name + " is already registered");
        }
        variables.put(name, new Definition(unit, description));
    }

    public synchronized void renameVariable(String oldName, String newName, String unit, String description) {
        if (!variables.containsKey(oldName)) {
            throw new IllegalArgumentException("Variable " + oldName + " is not registered");
        }
        if (!oldName.equals(newName) && variables.containsKey(newName)) {
            throw new IllegalArgumentException("Variable name " + newName + " is taken");
        }
        variables.remove(oldName);
        variables.put(newName, new Definition(unit, description));
    }

    public synchronized boolean hasNode(String path) {
        return nodes.containsKey(path);
    }

    public synchronized void createNode(String path, String name, String description) {
        if (nodes.containsKey(path)) {
            throw new IllegalArgumentException("Node " + path + " already exists");
        }
        nodes.put(path, new Node(name, description, new HashSet<>()));
    }

    public synchronized void attachVariable(String nodePath, String variableName) {
        if (!nodes.containsKey(nodePath) || !variables.containsKey(variableName)) {
            throw new IllegalArgumentException("Node " + nodePath + " or variable " + variableName + " is unknown");
        }
        nodes.get(nodePath).variableNames().add(variableName);
    }
}
